/*
 * Runs a fixed pool of five slots that share one owning Entity and one effect type, covering
 * shots, sparks and screen-wide effects. After construction, init must run once to allocate the
 * per-slot arrays and activate the sprite frame. spawn claims a free slot and sets its start
 * position and velocity by type. update ages, moves, bounces or frees slots and, for some types,
 * spawns on a timer; paint draws the active slots and probe tests an entity against them. release
 * undoes init's frame activation and drops the arrays, so nothing else may be called after it.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect
{
    private static final int[] animType = { 0, 0, 0, 0, 0, 0, 0, 1, 2, 0 };
    
    private static final int[] spriteIds = { 19, 20, 44, 50, 50, 50, 51, 38, 38, 38 };
    
    private static final int[] spriteOffsets = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    
    private int type;
    
    private int[] xPos;
    
    private int[] yPos;
    
    private int[] xVel;
    
    private int[] yVel;
    
    private Sprite[] sprites;
    
    private int spawnLimit;
    
    private boolean[] active;
    
    private int[] age;
    
    // Set once the shot has bounced off a wall.
    private boolean[] reversed;
    
    private int[] screenX;
    
    private int[] screenY;
    
    // Most automatic spawns.
    private int maxCount;
    
    // Spawns made so far.
    private int count;
    
    // Time since the last spawn.
    private int idleTicks;
    
    // Drawn stacked down the whole screen height.
    private boolean stacked;
    
    private Entity owner;
    
    private int prevType = -1;

    public Effect( Entity owner, int type )
    {
        // Only the owner and type are stored here; no arrays exist until init runs, so spawn,
        // update, paint or probe would fail on a fresh instance.
        this.owner = owner;
        this.type = type;
    }
    
    public final void init()
    {
        // All per-slot arrays share index i, so slot i's position, velocity, age, flags and sprite
        // always sit at the same index, and five is the pool size every loop assumes.
        sprites = new Sprite[5];
        xPos = new int[5];
        yPos = new int[5];
        xVel = new int[5];
        yVel = new int[5];
        active = new boolean[5];
        age = new int[5];
        screenX = new int[5];
        screenY = new int[5];
        reversed = new boolean[5];
        
        // The type indexes spriteIds, spriteOffsets and animType, so it must be 0 to 9; release
        // later deactivates this same frame.
        GameUtil.loadSpriteTables();
        GameUtil.loadAnimation( spriteIds[type], spriteOffsets[type] );
        
        for( int i = 0; i < 5; i++ )
        {
            // Each slot gets its own Sprite, so slots animate independently of each other.
            sprites[i] = new Sprite( spriteIds[type], spriteOffsets[type] );
            sprites[i].play( animType[type], true );
            xPos[i] = 0;
            yPos[i] = 0;
            xVel[i] = 0;
            yVel[i] = 0;
            age[i] = 0;
            active[i] = false;
            reversed[i] = false;
        }
        
        // idleTicks counts time since the last successful spawn and drives automatic spawning in
        // update.
        idleTicks = 0;
        
        // Only types 7, 8 and 9 start with count equal to a nonzero maxCount, so they stay silent
        // until reset clears count; every other type has maxCount 0 and never spawns on its own.
        // stacked is set only for type 8.
        switch( type )
        {
            case 0:
                spawnLimit = 1;
                count = 0;
                maxCount = 0;
                stacked = false;
                break;
            case 1:
                spawnLimit = 3;
                count = 0;
                maxCount = 0;
                stacked = false;
                break;
            case 2:
                spawnLimit = 3;
                count = 0;
                maxCount = 0;
                stacked = false;
                break;
            case 3:
            case 4:
            case 5:
                spawnLimit = 5;
                count = 0;
                maxCount = 0;
                stacked = false;
                break;
            case 6:
                spawnLimit = 2;
                count = 0;
                maxCount = 0;
                stacked = false;
                break;
            case 7:
                spawnLimit = 15;
                count = 10;
                maxCount = 10;
                stacked = false;
                break;
            case 8:
                spawnLimit = 15;
                count = 3;
                maxCount = 3;
                stacked = true;
                break;
            case 9:
                spawnLimit = 15;
                count = 10;
                maxCount = 10;
                stacked = false;
                break;
        }
    }
    
    protected final void reset()
    {
        // Clearing count arms automatic spawning for types 7 to 9: this first spawn sets count to
        // 1, and update adds one more each time idleTicks passes 100 until count reaches maxCount,
        // for example 10 claims for type 7, though at most five slots are alive at once.
        count = 0;
        idleTicks = 0;
        spawn( -1, -1 );
    }
    
    protected final void spawn( int targetX, int targetY )
    {
        // Only the first inactive slot is claimed, and the method returns right after; with all
        // five busy the call does nothing and count and idleTicks stay unchanged.
        for( int i = 0; i < 5; i++ )
        {
            if( active[i] )
            {
                continue;
            }
            switch( type )
            {
                case 0:
                case 1:
                case 2:
                {
                    // A targetX of -1, as sent by reset and update, means no target, so the shot
                    // follows the owner's facing; otherwise it heads toward targetX. The speed is
                    // 8192 either way, and the shot starts half the scaled anchor height above the
                    // owner.
                    if( targetX == -1 )
                    {
                        xVel[i] = owner.facingRight ? 8192 : -8192;
                    }
                    else
                    {
                        xVel[i] = targetX > owner.posX ? 8192 : ( -8192 );
                    }
                    yVel[i] = 0;
                    xPos[i] = owner.posX;
                    int height = GameUtil.fixedDivide( owner.anchorY << 10, 32768 );
                    yPos[i] = owner.posY - ( height >> 1 );
                    break;
                }
                case 3:
                {
                    // Horizontal speed follows only the facing, while the vertical speed 1792 is
                    // signed toward targetY. The start point moves half the scaled anchor width to
                    // the facing side, so a unit facing right fires from posX plus that half.
                    xVel[i] = owner.facingRight ? 7168 : -7168;
                    int muzzleHeight = GameUtil.fixedDivide( owner.anchorY << 10, 32768 );
                    muzzleHeight = muzzleHeight - 1024;
                    yVel[i] = targetY > owner.posY - muzzleHeight ? 1792 : -1792;
                    int muzzleOffset = GameUtil.fixedDivide( owner.anchorX << 10, 32768 );
                    muzzleOffset = owner.facingRight ? -( muzzleOffset >> 1 ) : muzzleOffset >> 1;
                    xPos[i] = owner.posX - muzzleOffset;
                    yPos[i] = owner.posY - muzzleHeight;
                    break;
                }
                case 4:
                case 5:
                {
                    // muzzleHeight is measured up from posY: the scaled anchor height less 512 for
                    // type 4, a third of it for type 5; distances and the start point are measured
                    // from there.
                    int muzzleHeight = GameUtil.fixedDivide( owner.anchorY << 10, 32768 );
                    if( type == 4 )
                    {
                        muzzleHeight = muzzleHeight - 512;
                    }
                    else
                    {
                        muzzleHeight = muzzleHeight / 3;
                    }
                    // GameUtil.fixedDivide turns each axis distance into its share of their sum, and
                    // those shares scale the speed 8192, so the shot is aimed along the line to
                    // the target. When both distances are zero the division is skipped.
                    int dx = GameUtil.absFixed( targetX - owner.posX );
                    int dy = GameUtil.absFixed( targetY - ( owner.posY - muzzleHeight ) );
                    int sum = dx + dy;
                    if( sum != 0 )
                    {
                        dx = GameUtil.fixedDivide( dx, sum );
                        dy = GameUtil.fixedDivide( dy, sum );
                    }
                    xVel[i] = targetX > owner.posX ? GameUtil.fixedMultiply( dx, 8192 ) : -GameUtil.fixedMultiply( dx, 8192 );
                    yVel[i] = targetY > owner.posY - muzzleHeight ? GameUtil.fixedMultiply( dy, 8192 ) : -GameUtil.fixedMultiply( dy, 8192 );
                    xPos[i] = owner.posX;
                    yPos[i] = owner.posY - muzzleHeight;
                    break;
                }
                case 6:
                {
                    xVel[i] = 0;
                    yVel[i] = 0;
                    // nextInt() % 7 ranges from -6 to 6, so the slot lands up to six 1024-unit
                    // steps either side of targetX; its velocity stays zero, so it never moves
                    // after landing.
                    xPos[i] = targetX - ( ( GameUtil.random.nextInt() % 7 ) << 10 );
                    yPos[i] = targetY;
                    // Look down for a tile to land on.
                    boolean fall = true;
                    while( fall )
                    {
                        boolean found = false;
                        // Each pass samples two heights half a step apart, y+512 then y; a tile of
                        // type 3 or 4 snaps the slot to the start of that 1024-unit row plus 256.
                        // Otherwise the slot drops by 1024 and retries, stopping once yPos is no
                        // longer above the map's bottom (its height in tiles, in world units), so the
                        // loop always ends.
                        for( int ty = yPos[i] + 512; ty >= yPos[i] && !found; ty -= 512 )
                        {
                            switch( GameUtil.mapLevel.getTileType( xPos[i], ty ) )
                            {
                                case 3:
                                case 4:
                                    yPos[i] = ( ty >> 10 ) << 10;
                                    yPos[i] = yPos[i] + 256;
                                    found = true;
                                    break;
                            }
                        }
                        if( found )
                        {
                            fall = false;
                        }
                        else if( yPos[i] < GameUtil.mapLevel.getMapHeight() << 10 )
                        {
                            yPos[i] = yPos[i] + 1024;
                            fall = true;
                        }
                        else
                        {
                            fall = false;
                        }
                    }
                    break;
                }
                case 7:
                    // The two random signs pick one of four diagonals with equal speed on both
                    // axes.
                    xVel[i] = GameUtil.random.nextInt() > 0 ? 9216 : -9216;
                    yVel[i] = GameUtil.random.nextInt() > 0 ? 9216 : -9216;
                    xPos[i] = owner.posX;
                    yPos[i] = owner.posY;
                    break;
                case 8:
                {
                    // The remainder can be negative, so the start point shifts left or right of
                    // the owner in 512-unit steps, at most screenWidth/32 minus one steps.
                    int offset = ( GameUtil.random.nextInt() % ( GameUtil.screenWidth / 32 ) ) << 9;
                    xVel[i] = 0;
                    yVel[i] = 0;
                    xPos[i] = owner.posX - offset;
                    yPos[i] = owner.posY;
                    break;
                }
                case 9:
                    xVel[i] = GameUtil.random.nextInt() > 0 ? 9216 : -9216;
                    yVel[i] = GameUtil.random.nextInt() > 0 ? 9216 : -9216;
                    xPos[i] = owner.posX;
                    yPos[i] = owner.posY;
                    break;
            }
            // count and idleTicks change only here, after a slot is really claimed; screen
            // coordinates are cached at once so paint can draw the slot before its first update.
            active[i] = true;
            screenX[i] = GameUtil.mapLevel.worldToScreenX( xPos[i] );
            screenY[i] = GameUtil.mapLevel.worldToScreenY( yPos[i] );
            count++;
            idleTicks = 0;
            return;
        }
    }
    
    protected final void update( int dt )
    {
        // Automatic spawning needs idleTicks above 100; spawn zeroes it only on success, so with
        // every slot busy it retries on each update.
        if( count < maxCount )
        {
            idleTicks += dt;
            if( idleTicks > 100 )
            {
                spawn( -1, -1 );
            }
        }
        for( int i = 0; i < 5; i++ )
        {
            if( active[i] )
            {
                age[i] += dt;
                screenX[i] = GameUtil.mapLevel.worldToScreenX( xPos[i] );
                screenY[i] = GameUtil.mapLevel.worldToScreenY( yPos[i] );
                // A slot is freed at age 5000, and types other than 3, 4 and 5 also when more than
                // 5 pixels off screen; types 3 to 5 leave only through age, which probe can
                // advance.
                if( age[i] >= 5000 || ( type != 4 && type != 3 && type != 5 && ( screenX[i] < -5 || screenX[i] > GameUtil.screenWidth + 5 || screenY[i] < -5 || screenY[i] > GameUtil.screenHeight + 5 ) ) )
                {
                    active[i] = false;
                    reversed[i] = false;
                    age[i] = 0;
                    xPos[i] = 0;
                    yPos[i] = 0;
                }
                else
                {
                    // Each velocity is scaled by a factor derived from dt, so the distance moved
                    // grows with elapsed time.
                    int timeScale = GameUtil.fixedDivide( dt << 10, 1024000 );
                    xPos[i] += GameUtil.fixedMultiply( xVel[i], timeScale );
                    yPos[i] += GameUtil.fixedMultiply( yVel[i], timeScale );
                    // Only types 0 and 1 collide with the tile map, and only tile types 1 and 2
                    // stop them.
                    if( type == 0 || type == 1 )
                    {
                        boolean collision = false;
                        switch( GameUtil.mapLevel.getTileType( xPos[i], yPos[i] ) )
                        {
                            case 1:
                            case 2:
                            {
                                collision = true;
                                if( collision )
                                {
                                    // The second wall hit frees the slot; the first bounces the shot.
                                    if( reversed[i] )
                                    {
                                        active[i] = false;
                                        reversed[i] = false;
                                        age[i] = 0;
                                    }
                                    else
                                    {
                                        reversed[i] = true;
                                        // On the first hit a horizontal shot with xVel 8192
                                        // becomes xVel -8192 with yVel randomly plus or minus
                                        // 8192. A vertical one gains a random sideways speed equal
                                        // to its old vertical speed, and a diagonal one simply
                                        // reverses.
                                        if( yVel[i] == 0 )
                                        {
                                            xVel[i] = -xVel[i];
                                            yVel[i] = xVel[i] * ( GameUtil.random.nextInt() > 0 ? -1 : 1 );
                                        }
                                        else if( xVel[i] == 0 )
                                        {
                                            xVel[i] = yVel[i] * ( GameUtil.random.nextInt() > 0 ? -1 : 1 );
                                            yVel[i] = -yVel[i];
                                        }
                                        else
                                        {
                                            xVel[i] = -xVel[i];
                                            yVel[i] = -yVel[i];
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // Sprites advance only for slots that did not expire in this update.
                    sprites[i].update( dt );
                }
            }
        }
    }
    
    protected final void paint( Graphics g )
    {
        for( int i = 0; i < 5; i++ )
        {
            if( !active[i] )
            {
                continue;
            }
            // For type 8 the slot's x is kept but its y is ignored: the sprite is repeated from
            // the screen bottom upward in steps of Sprite.frameBounds[5], read after updateFrameBounds, until
            // it covers the full height.
            if( stacked )
            {
                sprites[i].updateFrameBounds();
                for( int dy = GameUtil.screenHeight; dy > 0; dy -= Sprite.frameBounds[5] )
                {
                    sprites[i].draw( g, screenX[i], dy );
                }
            }
            else
            {
                sprites[i].draw( g, screenX[i], screenY[i] );
            }
        }
    }
    
    protected final boolean probe( Entity entity )
    {
        boolean result = false;
        // Types 7, 8 and 9 hit any entity whose screen position lies on screen, widened sideways
        // by its anchorX, whenever any slot is active, and no slot is used up.
        if( type == 8 || type == 9 || type == 7 )
        {
            int x = entity.getScreenX();
            int y = entity.getScreenY();
            int margin = entity.anchorX;
            if( x >= -margin && x <= GameUtil.screenWidth + margin && y >= 0 && y <= GameUtil.screenHeight )
            {
                for( int i = 0; i < 5; i++ )
                {
                    if( active[i] )
                    {
                        return true;
                    }
                }
            }
            return result;
        }
        int i;
        // Otherwise the first active slot at or above the entity's posY hits when, with world
        // differences divided by 32, it is within half of anchorX sideways and less than anchorY
        // above; anchorX 24 allows a sideways gap under 12*32 = 384 units.
        for( i = 0; i < 5; i++ )
        {
            if( active[i] )
            {
                int dy = yPos[i] - entity.getPosY();
                if( dy <= 0 )
                {
                    int dx = GameUtil.absFixed( xPos[i] - entity.getPosX() << 5 ) >> 10;
                    if( dx < ( entity.anchorX >> 1 ) )
                    {
                        if( -( dy << 5 >> 10 ) < entity.anchorY )
                        {
                            break;
                        }
                    }
                }
            }
        }
        // A hit does not free the slot directly but sets its age so update expires it: 4950 plus
        // PlayerVehicle's step of 80 passes 5000 at once, while type 6 at 4000 lingers for
        // thirteen such updates.
        if( i < 5 )
        {
            if( type != 6 )
            {
                age[i] = 4950;
            }
            else
            {
                age[i] = 4000;
            }
            result = true;
        }
        return result;
    }
    
    protected final int getSpawnLimit()
    {
        // spawnLimit is set per type in init and only returned here.
        return spawnLimit;
    }
    
    protected final int getType()
    {
        return type;
    }
    
    public final void release()
    {
        // This pairs with init's activateSpriteFrame for the same id and offset.
        GameUtil.releaseAnimation( spriteIds[type], spriteOffsets[type] );
        if( prevType != -1 )
        {
            GameUtil.releaseAnimation( spriteIds[prevType], spriteOffsets[prevType] );
        }
        // Afterwards the arrays are null, so spawn, update, paint or probe would throw until init
        // runs again.
        for( int i = 0; i < 5; i++ )
        {
            sprites[i] = null;
        }
        sprites = null;
        xPos = null;
        yPos = null;
        xVel = null;
        yVel = null;
        active = null;
        age = null;
        screenX = null;
        screenY = null;
        System.gc();
    }
}
