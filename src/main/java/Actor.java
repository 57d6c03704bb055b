import javax.microedition.lcdui.Image;

/**
 * One actor slot of a level. An actor takes its kind from its sprite's type through the /c
 * tables: typeValue(type, 2) is its first frame in the level's actor element, typeValue(type, 3)
 * its draw order, typeValue(type, 4) its kind, and typeInts[type] its width << 8 | height.
 * Positions are in 1/256 px and name the top left corner.
 */
final class Actor
{

    static final int KIND_HERO = 0;
    static final int KIND_EXIT = 1;
    static final int KIND_SCRIPTED = 2;
    static final int KIND_ENEMY = 3;
    static final int KIND_CHECKPOINT = 4;
    static final int KIND_TRIGGER = 5;
    static final int KIND_PICKUP = 6;
    /** Flag bit of a checkpoint the hero has touched. */
    static final int FLAG_USED = 0x10;

    /**
     * The HUD parts to redraw for the hearts: their band reaches under the gem count. The tries'
     * band reaches under the hearts, so the tries are redrawn with these.
     */
    static final int HEARTS = 0x1100;

    static Actor hero;
    static int offsetX;
    static int offsetY;
    static int tries;
    static int maxHearts;
    static int gems;
    static int tensCount;
    static int thousandCount;
    static int twoThousandCount;
    static int savedTries;
    static int savedMaxHearts;
    static int savedGems;
    static int savedTens;
    static int savedThousand;
    static int savedTwoThousand;
    static short scratchRect[] = new short[4];
    static Image spriteImages[];
    static byte levelBytes[];

    int posX;
    int posY;
    short bounds[] = new short[4];
    int flags;
    int drawOrder = -1;
    int moveMode;
    int hearts;
    int spriteIndex = -1;
    int handleIndex;
    int groupIndex = -1;
    int groupStep;
    private int slot;
    private int type;
    private int kind;
    private int state;
    private int width;
    private int height;
    private int velX;
    private int velY;
    private int timer;
    private int targetX;
    private int targetY;
    private int speed;
    private boolean mirrored;
    private boolean onGround;

    static void resetAll()
    {
        offsetX = 0;
        offsetY = 0;
    }

    boolean tryAttach(int slotIndex, int sprite)
    {
        slot = slotIndex;
        spriteIndex = sprite;
        handleIndex = sprite;
        type = getStat(0);
        // Offset 2 is the flags short. The mask keeps its 16 bits.
        flags = getStat(2) & 0xffff;
        kind = GameCanvas.typeValue(type, 4);
        drawOrder = GameCanvas.typeValue(type, 3);
        // Width is in the high byte and height in the low: 0x1018 gives 16 × 24.
        width = GameCanvas.typeValue(type, -1) >> 8;
        height = GameCanvas.typeValue(type, -1) & 0xff;
        // The record holds whole pixels; the shift turns them into 1/256 px.
        posX = getStat(4) << 8;
        posY = getStat(6) << 8;
        updateBounds();
        return true;
    }

    void onSpawn()
    {
        if(kind == KIND_HERO)
        {
            hero = this;
            moveMode = 1;
            hearts = maxHearts;
        }
    }

    /**
     * Keeps the flags in the sprite record, so a taken or used thing stays so. A member of the
     * running scene stays.
     */
    boolean deactivate()
    {
        if(groupIndex >= 0 && GameCanvas.activeGroup >= 0)
            return false;
        // Writes the flags back at offset 2, where tryAttach reads them on the next spawn.
        applyFlags(2, flags);
        return true;
    }

    void reset()
    {
        spriteIndex = -1;
        groupIndex = -1;
        drawOrder = -1;
        flags = 0;
        moveMode = 0;
        state = 0;
        velX = 0;
        velY = 0;
        timer = 0;
        speed = 0;
        mirrored = false;
        onGround = false;
    }

    /** Leaves the level; without comeBack its record gets flag 2, so it does not spawn again. */
    void detach(boolean comeBack)
    {
        if(!comeBack)
            flags |= 2;
        GameCanvas.freeSlot(slot);
    }

    void setKind(int newKind)
    {
        kind = newKind;
    }

    void setState(int newState)
    {
        state = newState;
        velX = 0;
        velY = 0;
    }

    void applyFlags(int offset, int value)
    {
        flags = value;
        setStat(offset, value);
    }

    /** The short at byte offset of the sprite record. */
    int getStat(int offset)
    {
        // Record shorts are big-endian, as setStat writes them.
        int at = GameCanvas.spriteOffsets[spriteIndex] + offset;
        return GameCanvas.toShort(GameCanvas.spriteData[at], GameCanvas.spriteData[at + 1]);
    }

    private void setStat(int offset, int value)
    {
        int at = GameCanvas.spriteOffsets[spriteIndex] + offset;
        GameCanvas.spriteData[at] = (byte)(value >> 8);
        GameCanvas.spriteData[at + 1] = (byte)value;
    }

    void tick()
    {
        moveMode = 0;
        if(timer > 0)
            timer--;
    }

    void updateState()
    {
        switch(kind)
        {
        case KIND_HERO:
            updateHero();
            break;

        case KIND_ENEMY:
            GameCanvas.readSpriteBounds(spriteIndex, scratchRect);
            // Patrols at 1 px a tick between scratchRect[0] and scratchRect[2], starting to the
            // left. With bounds only as wide as the enemy, it steps between x and x + 1.
            if(velX == 0)
                velX = -1;
            int i = (posX >> 8) + velX;
            if(i < scratchRect[0] || i + width > scratchRect[2])
                velX = -velX;
            posX += velX << 8;
            mirrored = velX > 0;
            updateBounds();
            if(touchesHero())
                hero.hurt();
            break;

        case KIND_SCRIPTED:
            break;

        default:
            if(touchesHero())
                touched();
            break;
        }
    }

    /** The hero's first touch of an exit, a pickup, a trigger or a checkpoint. */
    private void touched()
    {
        switch(kind)
        {
        case KIND_EXIT:
            GameCanvas.scoreReady = true;
            break;

        case KIND_PICKUP:
            // The first param of the record, at offset 18: 0 to 2 are counters, 3 a gem, 4 a
            // heart, and any other value a try.
            int i = getStat(18);
            if(i == 0)
                tensCount++;
            else
            if(i == 1)
                thousandCount++;
            else
            if(i == 2)
                twoThousandCount++;
            else
            if(i == 3)
            {
                gems++;
                GameCanvas.addHudRedraw(0x1000);
            } else
            if(i == 4)
            {
                // A heart beyond maxHearts is lost, but the pickup is still used up.
                if(hero.hearts < maxHearts)
                    hero.hearts++;
                GameCanvas.addHudRedraw(HEARTS);
            } else
            {
                tries++;
                GameCanvas.addHudRedraw(0x10 | HEARTS);
            }
            detach(false);
            break;

        case KIND_TRIGGER:
            // A touch while a scene is running starts nothing.
            if(GameCanvas.activeGroup < 0)
            {
                GameCanvas.activeGroup = GameCanvas.findSpriteGroup(spriteIndex);
                GameCanvas.triggerSprite = spriteIndex;
                GameCanvas.player = this;
            }
            break;

        case KIND_CHECKPOINT:
            if((flags & FLAG_USED) == 0)
            {
                flags |= FLAG_USED;
                hero.setStat(4, posX >> 8);
                // Puts the hero's feet level with the checkpoint's. A checkpoint 16 high at y 100
                // sets a 24-high hero to y 92.
                hero.setStat(6, (posY >> 8) + height - hero.height);
                GameCanvas.saveSnapshot();
            }
            break;
        }
    }

    private boolean touchesHero()
    {
        // A hero that has left state 0 is neither hurt nor touches anything.
        return hero != null && hero.state == 0 && GameCanvas.rectsIntersect(bounds, hero.bounds);
    }

    /**
     * Left and right walk (held), up jumps from the ground; in the air the hero keeps its speed.
     * Falling out of the map costs a try.
     */
    private void updateHero()
    {
        if(state != 0)
            return;
        if(GameCanvas.isKeyHeld(4))
        {
            velX = -3;
            mirrored = true;
        } else
        if(GameCanvas.isKeyHeld(8))
        {
            velX = 3;
            mirrored = false;
        } else
        if(onGround)
        {
            velX = 0;
        }
        // A tap jumps from the ground. With gravity added the same tick, the hero rises 6 + 5 + 4
        // + 3 + 2 + 1 = 21 px.
        if(onGround && GameCanvas.isKeyTapped(1))
            velY = -7;
        // Gravity is 1 px a tick, with the fall capped at 7 px a tick.
        if(velY < 7)
            velY++;
        // The x and y moves are separate, so a blocked axis leaves the other one moving. A zero
        // speed moves nothing and returns true.
        if(!move(velX < 0 ? -1 : 1, 0, Math.abs(velX)))
            velX = 0;
        boolean free = move(0, velY < 0 ? -1 : 1, Math.abs(velY));
        // Standing still, gravity tries 1 px down each tick, so being blocked on the way down is
        // what sets onGround. Bumping a ceiling does not set it.
        onGround = !free && velY > 0;
        if(!free)
            velY = 0;
        updateBounds();
        offsetX = width / 2;
        offsetY = height / 2;
        // Compares the top edge, so the body has fully left the map's pixel height.
        if(posY >> 8 >= GameCanvas.tileSetPixelH[0])
            loseTry();
    }

    /** Costs the hero a heart, then it is safe for 20 ticks. At no hearts a try is lost. */
    private void hurt()
    {
        if(timer > 0)
            return;
        // The 20 safe ticks also drive the blinking in draw().
        timer = 20;
        hearts--;
        GameCanvas.addHudRedraw(HEARTS);
        if(hearts <= 0)
            loseTry();
    }

    /** restoreSnapshot puts tries back to savedTries, so the try comes off both. */
    private void loseTry()
    {
        state = 1;
        tries--;
        savedTries--;
        GameCanvas.changeScreen(24);
    }

    /** Moves n pixels by (dx, dy) while the body stays off solid cells; false when stopped. */
    private boolean move(int dx, int dy, int n)
    {
        for(; n > 0; n--)
        {
            if(isBlocked((posX >> 8) + dx, (posY >> 8) + dy, width, height))
                return false;
            posX += dx << 8;
            posY += dy << 8;
        }
        return true;
    }

    /**
     * Whether a body at x, y meets a solid cell of layer 2, the collision layer. The map's sides
     * are walls; above and below it nothing is solid.
     */
    static boolean isBlocked(int x, int y, int w, int h)
    {
        if(x < 0 || x + w > GameCanvas.tileSetPixelW[0])
            return true;
        int cols = GameCanvas.tileSetW[0];
        // Rows use 8 px cells, and (y + h - 1) >> 3 is the last row touched: y = 10, h = 24 covers
        // rows 1 to 4. A negative y floors, so -3 gives row -1.
        for(int j = y >> 3; j <= y + h - 1 >> 3; j++)
        {
            // Rows outside the map are skipped, so only the sides stop a body.
            if(j < 0 || j >= GameCanvas.tileSetH[0])
                continue;
            for(int i = x >> 3; i <= x + w - 1 >> 3; i++)
                if(GameCanvas.tileSetData[2][j * cols + i] != 0)
                    return true;

        }

        return false;
    }

    /**
     * A scene member plays its steps (short tick, byte action, byte argument, short x, short y)
     * as activeStep reaches their ticks: action 1 walks to x, y at argument px a tick, action 2
     * says labels[argument].
     */
    void enterState()
    {
        byte steps[] = GameCanvas.groupSteps[GameCanvas.activeGroup][groupIndex];
        // groupStep persists between calls, so each step runs once. Every step up to activeStep is
        // taken in a single call.
        for(; groupStep * 8 < steps.length; groupStep++)
        {
            int k = groupStep * 8;
            if(GameCanvas.toShort(steps[k], steps[k + 1]) > GameCanvas.activeStep)
                break;
            if(steps[k + 2] == 1)
            {
                // Read as a signed byte, so speeds and label numbers must stay below 128.
                speed = steps[k + 3];
                targetX = GameCanvas.toShort(steps[k + 4], steps[k + 5]);
                targetY = GameCanvas.toShort(steps[k + 6], steps[k + 7]);
            } else
            if(steps[k + 2] == 2)
            {
                GameCanvas.message = GameCanvas.labels[steps[k + 3]];
            }
        }

        if(speed > 0)
        {
            int i = targetX - (posX >> 8);
            int j = targetY - (posY >> 8);
            if(i != 0)
                mirrored = i < 0;
            // Each axis moves at most speed px a tick: speed 2 with 5 px to go moves 2.
            posX += Math.max(-speed, Math.min(speed, i)) << 8;
            posY += Math.max(-speed, Math.min(speed, j)) << 8;
            updateBounds();
        }
    }

    private void updateBounds()
    {
        bounds[0] = (short)(posX >> 8);
        bounds[1] = (short)(posY >> 8);
        bounds[2] = (short)((posX >> 8) + width);
        bounds[3] = (short)((posY >> 8) + height);
    }

    /**
     * Clipped to the play view. The hero blinks while it is safe. A used checkpoint and each sort
     * of pickup have frames of their own.
     */
    void draw()
    {
        // timer counts down from 20; the hero is hidden while bit 1 is set, so it shows for two
        // ticks and hides for two.
        if(kind == KIND_HERO && (timer & 2) != 0)
            return;
        // Pickups add their param, so sort n uses frame first + n. A used checkpoint uses the
        // frame after its first.
        int i = GameCanvas.typeValue(type, 2);
        if(kind == KIND_PICKUP)
            i += getStat(18);
        else
        if((flags & FLAG_USED) != 0)
            i++;
        HudElement.active = true;
        HudElement.x = 0;
        HudElement.y = 0;
        HudElement.width = 128;
        HudElement.height = 126;
        GameCanvas.elements[GameCanvas.firstStageElement].draw(0, i, (posX >> 8) - GameCanvas.camX, (posY >> 8) - GameCanvas.camY, mirrored);
    }

}
