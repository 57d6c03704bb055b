/*
 * Runs a tile-based game on a MIDP Canvas. A run loop that re-queues itself asks for a repaint
 * about every 80 ms, and paint switches on screenState to drive loading, menus, level play, pause
 * and result screens. Level play goes through updateSprites, which ticks a fixed pool of 39 Actor
 * slots, spawns and frees sprite-backed actors by camera overlap, steps the active group and moves
 * the camera. renderSprites then draws the scrolled tile ring buffer and the actors in drawOrder.
 * Resources are read step by step from offset-indexed streams, packed images are rebuilt into PNG
 * bytes for Image.createImage, and progress lives in a 61-byte record store entry.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final public class GameCanvas extends Canvas implements Runnable, CommandListener
{

    /**
     * Must be assigned before the constructor runs, because the constructor and loadVersionString
     * read app properties through it, and run and exitGame also depend on it.
     */
    public static GloftSTTH midlet = null;

    /**
     * Registers the canvas as its own CommandListener, so the soft-key Commands built by
     * applySoftKeys reach commandAction.
     */
    public GameCanvas()
    {
        String s = midlet.getAppProperty("MIDlet-Vendor");
        if(s != null)
            s.indexOf("Gameloft");
        setCommandListener(this);
    }

    /**
     * Builds the actor pool and the 136x152 off-screen buffer before the loop starts, because
     * paint uses both. screenState 1 makes the first paint load strings and sounds. The thread
     * calls run only once, and run then keeps itself going through callSerially.
     */
    final void startGame()
    {
        initSlots();
        initBuffer();
        loadProgress = 0;
        screenState = 1;
        (new Thread(this)).start();
    }

    /**
     * Exit takes two calls. The first only raises exitRequested. The next run call sees the flag,
     * calls here again and destroys the MIDlet. Because run stops re-queuing itself once the flag
     * is set, no further frame is painted.
     */
    private static void exitGame()
    {
        if(!exitRequested)
            exitRequested = true;
        else
            midlet.notifyDestroyed();
    }

    /**
     * One frame of the loop, re-queued through callSerially rather than run by a sleeping thread.
     * A repaint is requested only when at least 80 ms have passed since the last one, or when the
     * clock reads earlier than lastFrameTime.
     */
    public final void run()
    {
        frameTime = System.currentTimeMillis();
        if(!exitRequested)
        {
            if(frameTime >= lastFrameTime + 80L || frameTime < lastFrameTime)
            {
                // On screen 9, lastFrameTime is set 75 ms in the past, so the next repaint is due
                // after about 5 ms. Level loading advances one step per paint, so this makes it
                // run faster.
                if(screenState == 9)
                    lastFrameTime = System.currentTimeMillis() + 5L - 80L;
                else
                    lastFrameTime = System.currentTimeMillis();
                super.repaint();
            }
            Thread.yield();
            // callSerially queues this Runnable behind pending paint events, so the loop continues
            // without a thread of its own. Calls that arrive too early only re-queue.
            Display.getDisplay(midlet).callSerially(this);
        } else
        {
            exitGame();
        }
    }

    /**
     * Key masks that must be tapped in this order to toggle debugMode. Through keyCodeToMask, 2048
     * comes from key code 55 and 8192 from key code 57.
     */
    final int debugKeys[] = {
        2048, 2048, 2048, 8192
    };
    /**
     * Index into debugKeys of the next tap expected.
     */
    static int debugKeyCount;
    /**
     * Per-type byte tables read from /c in loadGlobal. Rows 0 to 4 are filled, and typeValue reads
     * them by row. Row 0 gives the entry count that sizes each sprite record in loadLevel.
     */
    static byte typeBytes[][] = new byte[6][];
    /**
     * Int column of the type table, read by typeValue when row is negative.
     */
    static int typeInts[];
    static int elementCount;
    static int firstStageElement;
    static int firstStageImage;
    static int tileImageCount;
    static int stageCount;
    /**
     * Per-stage map number, appended to /m when loadLevel opens the stage's map stream.
     */
    static byte stageMaps[];
    static byte entryFlags[];
    /**
     * Bit e set means element e is loaded by loadLevel for that stage. The bit index is loadIndex
     * plus firstStageElement.
     */
    static long stageElementMask[];
    /**
     * Same rule for stage image entries, where the bit index is loadIndex plus firstStageImage.
     */
    static long stageImageMask[];
    static long entryMaskC[];
    static String strings[];
    static HudElement elements[];
    static Image elementImages[][];
    static Image splashImage;
    static int hudElement;
    static int statsElement;
    static Image tileImages[][];
    /**
     * Fixed pool of 39 actors. initSlots creates the objects once, and freeSlot resets them for
     * reuse.
     */
    static Actor slots[];
    /**
     * nextSlot and prevSlot form two doubly linked lists over the pool, each ended by -1. The
     * active list starts at tailSlot and the free list starts at freeHead.
     */
    static short nextSlot[];
    static short prevSlot[];
    static int tailSlot;
    static int freeHead;
    /**
     * Links used only by renderSprites, to chain slots sorted by drawOrder.
     */
    static short slotChainNext[];
    /**
     * Next link saved by updateSprites before it updates an actor. An actor freed during its own
     * update relinks its slot, so the walk must not read the link afterwards.
     */
    static int nextCursor;
    /**
     * Generation key of each slot for dynamic handles. Each free subtracts 64, so the low 6 bits
     * of the negated key still name the slot.
     */
    static int slotKeys[];
    static int slotCount;
    static int tileSetCount;
    /**
     * Per-layer map data filled by loadLevel: tileset image id, size in tiles and in pixels, one
     * byte per cell, and tile columns per tileset image.
     */
    static int tileSetIds[];
    static int tileSetW[];
    static int tileSetH[];
    static byte tileSetData[][];
    static int tileSetCols[];
    static int tileSetPixelW[];
    static int tileSetPixelH[];
    /**
     * Stays false until restoreSnapshot has prepared a level. While false, drawWrappedTiles fills
     * the view with black instead of reading the buffer.
     */
    static boolean viewReady;
    /**
     * Forces updateViewport to redraw the whole tile window on its next call.
     */
    static boolean viewDirty;
    /**
     * Tile window currently held in backBuffer, inclusive on both ends.
     */
    static int viewX0;
    static int viewX1;
    static int viewY0;
    static int viewY1;
    /**
     * The buffer is 17 tiles wide and 19 tall. That is enough for the 128x126 view plus a partly
     * exposed tile at each edge.
     */
    static int bufferW;
    static int bufferH;
    static Image backBuffer;
    static Graphics backBufferGraphics;
    static boolean viewChanged;
    /**
     * Pixel bounds of the tile window, recomputed whenever the window moves.
     */
    static int clipLeft;
    static int clipRight;
    static int clipTop;
    static int clipBottom;
    static int groupCount;
    /**
     * Per group: the step total that ends it, the member count, the member handles, and 8 bytes
     * per step for each member.
     */
    static short groupTicks[];
    static byte groupMemberCounts[];
    static short groupMembers[][];
    static byte groupSteps[][][];
    /**
     * Index of the running group, or -1. When a group is set and activeStep is -1, beginGroupLoad
     * runs on the next updateSprites.
     */
    static int activeGroup;
    static int activeStep = -1;
    static int activeTick;
    /**
     * Sprite whose actor is detached when its group ends.
     */
    static int triggerSprite;
    /**
     * Actor the camera is pulled toward during a cinematic group. Its stat 18 also decides in
     * beginGroupLoad whether the group is cinematic.
     */
    static Actor player;
    static boolean cinematic;
    static int targetX;
    static int targetY;
    /**
     * Best distance submitted this frame through trackTargetX and trackTargetY. Since these start
     * at 0 and updateCamera resets them to 0, only negative distances can win.
     */
    static int minXDist;
    static int minYDist;
    /**
     * One-shot horizontal limits on the view centre. Each limit reopens once it has clamped the
     * camera.
     */
    static int camXLow;
    static int camXHigh;
    static int camX;
    static int camY;
    /**
     * Smoothed camera velocity, in pixels per frame.
     */
    static int camVX;
    static int camVY;
    /**
     * World rectangle of the visible 128x126 area as left, top, right, bottom. Used for the spawn
     * and despawn tests.
     */
    static short cameraRect[] = new short[4];
    static int spriteCount;
    /**
     * Level sprite records, each 18 bytes plus two per type entry. Bytes 0-1 hold the type, 2-3
     * the flags and 10-17 the bounds rectangle, all big-endian.
     */
    static byte spriteData[];
    static short spriteOffsets[];
    static int stringTableIndex;
    static String labels[];
    static int stage;
    static int chapter;
    /**
     * Slot of each loaded sprite, or -1 when the sprite has no actor.
     */
    static short spriteSlot[];
    /**
     * Coarse mask of the 128-pixel cells each sprite's stored bounds touch, built by
     * buildCellMask.
     */
    static long spriteMask[];
    /**
     * Checkpoint copy of spriteData restored on retry. initialSave keeps the stage's data exactly
     * as loaded.
     */
    static byte saveBackup[];
    static byte initialSave[];
    /**
     * Chapter counters applied when a stage starts from its beginning, taken from the save record
     * or from defaults.
     */
    static int chapterGems;
    static int chapterTries;
    static int chapterMaxHearts;
    static boolean debugMode = false;
    /**
     * When set, screen 10 scores the stage, unloads it and advances. While set, updateCamera snaps
     * instead of easing.
     */
    static boolean scoreReady;
    /**
     * Vertical offset applied before drawing the level, so it sits below the HUD strip.
     */
    static int scrollOffset;
    /**
     * Vertical camera shake. shakeTicks counts down each frame, and shakeDir is the signed offset,
     * flipped each frame.
     */
    static boolean shakeActive = false;
    static int shakeTicks = 0;
    static int shakeDir = 4;
    static boolean exitRequested;
    static long frameTime;
    static long lastFrameTime;
    /**
     * Highest level reached in the current chapter, saved per chapter. advanceStage stops it at 9,
     * one past the 8 levels.
     */
    static int levelNumber;
    static boolean hasSaveData;
    static boolean saveDirty;
    /**
     * Kept in saveBuffer[0]. A value above 2 makes the chapter menu list three entries instead of
     * two.
     */
    static int unlockedChapters;
    /**
     * Set to the stage on each advance, or to -1 when the last level of chapter 1 unlocks a
     * chapter. Screen 29 turns -1 into the extra screen 60.
     */
    static int menuCountdown;
    static int levelScore;
    static int bestScore;

    /**
     * A non-negative row reads the byte table for that row. A negative row reads the int column,
     * for example typeValue(type, -1).
     */
    static int typeValue(int type, int row)
    {
        if(row >= 0)
            return typeBytes[row][type];
        else
            return typeInts[type];
    }

    /**
     * Creates the pool arrays and all 39 Actor objects once. resetSlots must run before the first
     * allocation to build the lists.
     */
    private static void initSlots()
    {
        slots = new Actor[39];
        nextSlot = new short[39];
        prevSlot = new short[39];
        slotChainNext = new short[39];
        slotKeys = new int[39];
        for(int i = 0; i < 39; i++)
            slots[i] = new Actor();

    }

    /**
     * Links every slot into the free list 0, 1, ..., 38 and empties the active list. Keys start at
     * -i-64, so slot 5's first key is -69, and -(-69) & 63 gives 5 back.
     */
    private static void resetSlots()
    {
        slotCount = 0;
        for(int i = 0; i < 39; i++)
        {
            nextSlot[i] = (short)(i + 1);
            prevSlot[i] = (short)(i - 1);
            slots[i].spriteIndex = -1;
            slots[i].reset();
            slotKeys[i] = -i - 64;
        }

        prevSlot[0] = -1;
        nextSlot[38] = -1;
        tailSlot = -1;
        freeHead = 0;
    }

    /**
     * Takes the head of the free list and links it at the front of the active list, which starts
     * at tailSlot and follows nextSlot. A handle >= 0 is a sprite index from the level data. A
     * handle < 0 requests a dynamic slot, which gets its generation key from slotKeys. Returns null
     * when no slot is free or tryAttach refuses.
     */
    static Actor allocSlot(int handle, boolean force)
    {
        short slot;
        boolean allowed;
        slot = (short)freeHead;
        if(slot < 0)
            return null;
        // A sprite may spawn only when forced, when it is not already in a slot, and when
        // its data does not carry flag bit 2. Dynamic requests always pass.
        allowed = handle < 0 || force || spriteSlot[handle] < 0 && !hasSpriteFlags(handle, 2);
        if(!allowed || !slots[slot].tryAttach(slot, handle))
            return null;
        // A sprite handle is recorded in spriteSlot. A dynamic request takes the slot's current
        // key as its handle, so slotIndexOf can validate it later.
        if(handle >= 0)
            spriteSlot[handle] = slot;
        else
            handle = slots[slot].handleIndex = slotKeys[slot];
        // Unlinks the slot from the free head and pushes it at the front of the active list, so
        // newer actors are visited first.
        freeHead = nextSlot[slot];
        if(freeHead >= 0)
            prevSlot[freeHead] = -1;
        nextSlot[slot] = (short)tailSlot;
        if(tailSlot >= 0)
            prevSlot[tailSlot] = slot;
        tailSlot = slot;
        slotCount++;
        // onSpawn runs only for sprite-backed slots. For dynamic ones handle has just been set to
        // a negative key.
        if(handle >= 0)
            slots[slot].onSpawn();
        return slots[slot];
    }

    /**
     * Returns null without freeing when deactivate refuses. Otherwise it unlinks the slot from the
     * active list, pushes it on the free head and invalidates its handle. A sprite loses its
     * spriteSlot entry, and a dynamic slot's key drops by 64.
     */
    static Actor freeSlot(int slot)
    {
        if(!slots[slot].deactivate())
            return null;
        int handle = slots[slot].handleIndex;
        // Example: slot 5 with key -69 becomes -133. 133 & 63 is still 5, but a handle of -69 kept
        // by someone no longer matches.
        if(handle >= 0)
            spriteSlot[handle] = -1;
        else
            slotKeys[slot] -= 64;
        if(prevSlot[slot] >= 0)
            nextSlot[prevSlot[slot]] = nextSlot[slot];
        else
            tailSlot = nextSlot[slot];
        if(nextSlot[slot] >= 0)
            prevSlot[nextSlot[slot]] = prevSlot[slot];
        prevSlot[slot] = -1;
        nextSlot[slot] = (short)freeHead;
        if(freeHead >= 0)
            prevSlot[freeHead] = (short)slot;
        freeHead = slot;
        slotCount--;
        slots[slot].reset();
        return slots[slot];
    }

    /**
     * A sprite handle looks up spriteSlot directly. A negative handle names its slot in the low 6
     * bits of its negated value, and is valid only while it equals that slot's current key.
     */
    static int slotIndexOf(int handle)
    {
        if(handle >= 0)
            return spriteSlot[handle];
        int slot = -handle & 0x3f;
        if(handle == slotKeys[slot])
            return slot;
        else
            return -1;
    }

    /**
     * An unloaded sprite is force-allocated with kind 2. A stale dynamic handle yields null.
     * Callers in beginGroupLoad dereference the result, so the group members there must be sprite
     * indices or live handles.
     */
    static Actor getOrAllocSlot(int handle)
    {
        int slot = slotIndexOf(handle);
        if(slot < 0)
        {
            if(handle >= 0)
            {
                Actor actor = allocSlot(handle, true);
                actor.setKind(Actor.KIND_SCRIPTED);
                return actor;
            }
        } else
        {
            return slots[slot];
        }
        return null;
    }

    /**
     * 136 by 152 pixels is 17 by 19 tiles of 8 pixels. drawTileRange and drawWrappedTiles both
     * wrap coordinates by these sizes, so they must stay in step.
     */
    private static void initBuffer()
    {
        bufferW = 136;
        bufferH = 152;
        backBuffer = Image.createImage(bufferW, bufferH);
        backBufferGraphics = backBuffer.getGraphics();
    }

    /**
     * Drops the per-level map arrays and sprite images. Tileset images are released separately in
     * unloadLevel.
     */
    private static void releaseLevelData()
    {
        tileSetW = null;
        tileSetH = null;
        tileSetPixelW = null;
        tileSetPixelH = null;
        Actor.spriteImages = null;
        tileSetData = null;
        tileSetCols = null;
        tileSetIds = null;
    }

    /**
     * Keeps a 17x17 tile window (left..left+16) current in the wrapping backBuffer. A full redraw
     * happens only when viewDirty. Otherwise only newly exposed columns and then rows are drawn.
     * The row pass uses the new columns, so the corner gets covered.
     */
    private static void updateViewport(int x, int y)
    {
        boolean full = viewDirty;
        viewDirty = false;
        // Tile coordinates are pixels divided by 8. Seventeen tiles cover 128 pixels even when x
        // is not a multiple of 8.
        int left = x / 8;
        int right = left + 16;
        int top = y / 8;
        int bottom = top + 16;
        viewChanged = false;
        if(full)
        {
            drawTileRange(left, top, right, bottom);
            viewX0 = left;
            viewY0 = top;
            viewX1 = right;
            viewY1 = bottom;
            viewChanged = true;
        }
        if(viewX0 != left || viewX1 != right)
        {
            int colFrom;
            int colTo;
            // Moving right draws the columns past the old right edge. Moving left draws the
            // columns before the old left edge. Example: with window 12..28 and new left 13, only
            // column 29 is drawn.
            if(viewX0 < left)
            {
                colFrom = viewX1 + 1;
                colTo = right;
            } else
            {
                colFrom = left;
                colTo = viewX0 - 1;
            }
            drawTileRange(colFrom, top, colTo, bottom);
            viewX0 = left;
            viewX1 = right;
            viewChanged = true;
        }
        if(viewY0 != top || viewY1 != bottom)
        {
            int rowFrom;
            int rowTo;
            if(viewY0 < top)
            {
                rowFrom = viewY1 + 1;
                rowTo = bottom;
            } else
            {
                rowFrom = top;
                rowTo = viewY0 - 1;
            }
            drawTileRange(left, rowFrom, right, rowTo);
            viewY0 = top;
            viewY1 = bottom;
            viewChanged = true;
        }
        if(viewChanged)
        {
            // Pixel edges of the window. Right and bottom are exclusive.
            clipLeft = viewX0 << 3;
            clipRight = viewX1 + 1 << 3;
            clipTop = viewY0 << 3;
            clipBottom = viewY1 + 1 << 3;
        }
    }

    /**
     * Copies the 128x126 view starting at world pixel (x, y) out of the ring buffer. It uses one
     * to four pieces, depending on whether the view crosses the buffer's right edge, its bottom
     * edge, or both.
     */
    private static void drawWrappedTiles(Graphics g, int x, int y)
    {
        if(!viewReady)
        {
            g.setColor(0);
            g.setClip(0, 0, 128, 126);
            g.fillRect(0, 0, 128, 126);
            return;
        }
        // Example: x 100 gives left 100 and right 228 mod 136 = 92. The first piece is then 36
        // pixels wide from buffer x 100, and the second is 92 pixels wide from buffer x 0, drawn
        // at screen x 36.
        int left = x % bufferW;
        int top = y % bufferH;
        int right = (x + 128) % bufferW;
        int bottom = (y + 126) % bufferH;
        // right > left means the right edge does not wrap horizontally. The bottom/top test does
        // the same for vertical wrap.
        if(right > left)
        {
            if(bottom > top)
            {
                drawTileRegion(g, left, top, 128, 126, 0, 0);
                return;
            }
            drawTileRegion(g, left, top, 128, 126 - bottom, 0, 0);
            drawTileRegion(g, left, 0, 128, bottom, 0, 126 - bottom);
            return;
        }
        if(bottom > top)
        {
            drawTileRegion(g, left, top, 128 - right, 126, 0, 0);
            drawTileRegion(g, 0, top, right, 126, 128 - right, 0);
            return;
        } else
        {
            drawTileRegion(g, left, top, 128 - right, 126 - bottom, 0, 0);
            drawTileRegion(g, left, 0, 128 - right, bottom, 0, 126 - bottom);
            drawTileRegion(g, 0, top, right, 126 - bottom, 128 - right, 0);
            drawTileRegion(g, 0, 0, right, bottom, 128 - right, 126 - bottom);
            return;
        }
    }

    /**
     * Clips to the destination rectangle and offsets the whole buffer so buffer point (srcX, srcY)
     * lands on (x, y). Anchor 20 is TOP|LEFT.
     */
    private static void drawTileRegion(Graphics g, int srcX, int srcY, int w, int h, int x, int y)
    {
        g.setClip(x, y, w, h);
        g.drawImage(backBuffer, x - srcX, y - srcY, 20);
    }

    /**
     * Draws map tiles in [left..right]x[top..bottom] into the ring buffer, clamped to layer 0's
     * map size. Layer 2 is skipped. The low 7 bits 127 mark an empty tile. The high bit selects
     * the mirrored image, whose column is reflected by width-x-8.
     */
    private static void drawTileRange(int left, int top, int right, int bottom)
    {
        if(left < 0)
            left = 0;
        if(top < 0)
            top = 0;
        if(right >= tileSetW[0])
            right = tileSetW[0] - 1;
        if(bottom >= tileSetH[0])
            bottom = tileSetH[0] - 1;
        // Buffer position of the first tile. For example, column 20 maps to 160 mod 136 = 24.
        int startX = (left << 3) % bufferW;
        int y = (top << 3) % bufferH;
        for(int row = top; row <= bottom; row++)
        {
            int x = startX;
            for(int col = left; col <= right; col++)
            {
                int cell = tileSetW[0] * row + col;
                // Layers are drawn in order into the same 8x8 cell, so a later layer draws over an
                // earlier one.
                for(int layer = 0; layer < tileSetCount; layer++)
                {
                    if(layer == 2)
                        continue;
                    int tile = tileSetData[layer][cell] & 0xff;
                    int mirror = 0;
                    if((tile & 0x80) != 0)
                        mirror = 2;
                    tile &= 0x7f;
                    if(tile == 127)
                        continue;
                    // tile is the tile index within the tileset image. Row and column come from
                    // tileSetCols and are scaled to pixels. For example, with 16 columns tile 35
                    // is at (24,16).
                    int srcY = (tile / tileSetCols[layer]) << 3;
                    int srcX = (tile % tileSetCols[layer]) << 3;
                    Image image;
                    if(mirror == 2)
                    {
                        image = tileImages[tileSetIds[layer]][1];
                        // Example: on a 128-pixel sheet, source x 24 becomes 96 in the mirrored
                        // copy.
                        srcX = image.getWidth() - srcX - 8;
                    } else
                    {
                        image = tileImages[tileSetIds[layer]][0];
                    }
                    backBufferGraphics.setClip(x, y, 8, 8);
                    backBufferGraphics.drawImage(image, x - srcX, y - srcY, 20);
                }

                // The ring buffer x and y positions wrap at bufferW and bufferH, matching the
                // modulo in drawWrappedTiles.
                x += 8;
                if(x >= bufferW)
                    x -= bufferW;
            }

            y += 8;
            if(y >= bufferH)
                y -= bufferH;
        }

    }

    /**
     * Linear search over the members of every group. Returns the first group that lists the
     * sprite, or -1.
     */
    static int findSpriteGroup(int sprite)
    {
        for(int group = 0; group < groupCount; group++)
        {
            for(int member = 0; member < groupMemberCounts[group]; member++)
                if(groupMembers[group][member] == sprite)
                    return group;

        }

        return -1;
    }

    /**
     * Starts the active group. It clears groupIndex on every live actor, then finds or force-loads
     * each member, numbers it by position and calls enterState while activeStep is 0. It then
     * moves to step 1 and tick 3. The group is cinematic unless the player's stat 18 has bit 0
     * set, so player must already be set here.
     */
    private static void beginGroupLoad()
    {
        for(int i = tailSlot; i >= 0; i = nextSlot[i])
            slots[i].groupIndex = -1;

        activeStep = 0;
        activeTick = 0;
        message = null;
        for(int j = 0; j < groupMemberCounts[activeGroup]; j++)
        {
            short member = groupMembers[activeGroup][j];
            Actor actor = getOrAllocSlot(member);
            actor.groupIndex = j;
            actor.groupStep = 0;
            actor.enterState();
        }

        activeStep = 1;
        activeTick = 3;
        if((player.getStat(18) & 1) == 0)
            cinematic = true;
    }

    /**
     * Ends the group: clears its state, detaches the trigger sprite's actor if it is loaded, and
     * returns the hero to state 0 when it took part. Setting resetPending makes screen 10 ask for
     * a full HUD redraw once no message is showing.
     */
    private static void endGroup()
    {
        activeGroup = -1;
        activeStep = -1;
        short slot = spriteSlot[triggerSprite];
        if(slot >= 0)
            slots[slot].detach(false);
        triggerSprite = -1;
        player = null;
        cinematic = false;
        message = null;
        resetPending = true;
        if(Actor.hero.groupIndex >= 0)
            Actor.hero.setState(0);
        hudRedraw = 0x1111;
    }

    /**
     * Runs whole simulation frames until the group clears, which skips the rest of a scene. Each
     * updateSprites call advances activeStep by one until endGroup runs.
     */
    private static void pumpGroup()
    {
        for(; activeGroup >= 0 && activeStep >= 0; updateSprites());
    }

    /**
     * Draws the dialogue strip across the top 20 pixels: a portrait chosen by portraitFor, then up
     * to two lines of about 22 characters centred on x 74, starting from textScroll.
     */
    private void drawMessage(String text)
    {
        fillPanel(0, 0, 128, 20, 0, 0x464646);
        int portrait = portraitFor(text);
        if(portrait == 1)
            elements[hudElement].draw(0, 3, 0, 0, false);
        else
        if(portrait == 2)
            elements[hudElement].draw(0, 1, 0, 2, false);
        else
        if(portrait == 3)
        {
            int element = typeValue(10, 1);
            elements[element].draw(0, 48, 0, 0, false);
        } else
        if(portrait == 4)
        {
            int element = typeValue(9, 1);
            elements[element].draw(0, 48, 0, 0, false);
        }
        drawWrappedText(text, textScroll, 74, 2, 1, 2, 22, false, 1);
    }

    /**
     * Chooses the portrait by String identity against labels entries, not by content, so message
     * must be the same object taken from labels. Stages 3 and 7 have their own choices. Every
     * other stage gets portrait 1.
     */
    private static int portraitFor(String text)
    {
        if(stage == 3)
        {
            if(text == labels[0] || text == labels[1] || text == labels[4])
                return 3;
            else
                return 2;
        }
        if(stage == 7)
        {
            if(text == labels[0])
                return 4;
            if(text == labels[1])
                return 2;
        }
        return 1;
    }

    /**
     * Removes any target and both limits, so updateCamera follows the hero.
     */
    private static void resetCamera()
    {
        camXLow = 0;
        camXHigh = 0x7fffffff;
        minXDist = 0;
        minYDist = 0;
        targetX = -1;
        targetY = -1;
    }

    /**
     * Keeps the candidate with the lowest distance this frame. Example: calls with -2 and then -5
     * leave the -5 target, while a call with 3 is ignored.
     */
    static void trackTargetX(int x, int dist)
    {
        if(dist < minXDist)
        {
            minXDist = dist;
            targetX = x;
        }
    }

    static void trackTargetY(int y, int dist)
    {
        if(dist < minYDist)
        {
            minYDist = dist;
            targetY = y;
        }
    }

    /**
     * Positions the view for this frame. The focus is the accepted target, or else the hero's 8.8
     * fixed-point position plus the Actor offsets. The focus is shifted to sit at the view centre
     * and clamped inside layer 0's pixel map.
     */
    static void updateCamera(boolean smooth)
    {
        int x;
        int y;
        if(minXDist < 0)
            x = targetX;
        else
            x = (Actor.hero.posX >> 8) + Actor.offsetX;
        if(minYDist < 0)
            y = targetY;
        else
            y = (Actor.hero.posY >> 8) + Actor.offsetY;
        // Example: focus x 300 on a 512-pixel map gives 236. That is below the limit of 383, so it
        // stays.
        if((x -= 64) < 0)
            x = 0;
        if(x >= tileSetPixelW[0] - 128)
            x = tileSetPixelW[0] - 128 - 1;
        if((y -= 63) < 0)
            y = 0;
        if(y >= tileSetPixelH[0] - 126)
            y = tileSetPixelH[0] - 126 - 1;
        // Snaps without easing when smooth is false or the stage is finishing. moveMode 1 snaps
        // too, but keeps the old velocity.
        if(!smooth || scoreReady)
        {
            camX = x;
            camY = y;
            camVX = 0;
            camVY = 0;
        } else
        if(Actor.hero.moveMode == 1)
        {
            camX = x;
            camY = y;
        } else
        {
            // Velocity eases toward the gap as (v + gap) / 4. From rest, a 40-pixel gap gives 10
            // and a 20-pixel gap gives 5. Horizontal speed is limited to 10 per frame; vertical
            // speed is not limited.
            camVX += x - camX;
            camVY += y - camY;
            camVX /= 4;
            camVY /= 4;
            if(camVX < -10)
                camVX = -10;
            if(camVX > 10)
                camVX = 10;
            camX += camVX;
            camY += camVY;
        }
        // The limits test the view centre, camX + 64, and then reopen, so each limit lasts one
        // frame unless it is set again.
        if(camX + 64 < camXLow)
        {
            camX = camXLow - 64;
            camXLow = 0;
        }
        if(camX + 64 > camXHigh)
        {
            camX = camXHigh - 64;
            camXHigh = 0x7fffffff;
        }
        // Shake adds shakeDir to camY, flipping it each frame, until shakeTicks drops below 0,
        // then re-clamps camY to the map.
        if(shakeActive)
        {
            shakeTicks--;
            shakeActive = shakeTicks >= 0;
            shakeDir = -shakeDir;
            camY += shakeDir;
            if(camY < 0)
                camY = 0;
            if(camY >= tileSetPixelH[0] - 126)
                camY = tileSetPixelH[0] - 126 - 1;
        }
        cameraRect[0] = (short)camX;
        cameraRect[1] = (short)camY;
        cameraRect[2] = (short)(camX + 128);
        cameraRect[3] = (short)(camY + 126);
        // Targets must be submitted again every frame.
        minXDist = 0;
        minYDist = 0;
        targetX = -1;
        targetY = -1;
    }

    /**
     * Restarts a chapter at level 1 with 4 minus the chapter tries (4, 3 or 2), 3 max hearts and
     * no gems, and zeroes its 8 saved scores. Each chapter owns 20 bytes at 1 + 20 * chapter:
     * level, tries, max hearts, gems, then 8 two-byte scores. With byte 0, three chapters fill all
     * 61 bytes.
     */
    private static void resetLevelStats()
    {
        levelNumber = 1;
        stage = 0;
        chapterTries = 4 - chapter;
        chapterMaxHearts = 3;
        chapterGems = 0;
        bestScore = 0;
        int scores = 1 + 20 * chapter + 4;
        for(int level = 0; level < 8; level++)
        {
            saveBuffer[scores + level * 2 + 1] = 0;
            saveBuffer[scores + level * 2] = 0;
        }

    }

    /**
     * Makes a checkpoint. Each live actor passes its flags, masked to 0x300000ff, to applyFlags
     * with 2. Then spriteData and the counters are copied so restoreSnapshot can return here.
     */
    static void saveSnapshot()
    {
        for(int i = tailSlot; i >= 0; i = nextSlot[i])
            slots[i].applyFlags(2, slots[i].flags & 0x300000ff);

        System.arraycopy(spriteData, 0, saveBackup, 0, spriteData.length);
        Actor.savedTries = Actor.tries;
        Actor.savedMaxHearts = Actor.maxHearts;
        Actor.savedGems = Actor.gems;
        Actor.savedTens = Actor.tensCount;
        Actor.savedThousand = Actor.thousandCount;
        Actor.savedTwoThousand = Actor.twoThousandCount;
    }

    /**
     * Rewinds to the data as loaded and the chapter's starting counters, then checkpoints that
     * state. The restoreSnapshot that follows therefore starts the stage from the beginning.
     */
    private static void resetToInitial()
    {
        resetSlots();
        System.arraycopy(initialSave, 0, spriteData, 0, spriteData.length);
        Actor.tries = chapterTries;
        Actor.maxHearts = chapterMaxHearts;
        Actor.gems = chapterGems;
        Actor.tensCount = 0;
        Actor.thousandCount = 0;
        Actor.twoThousandCount = 0;
        saveSnapshot();
    }

    /**
     * Rebuilds play from the checkpoint. It empties the pool, copies back the saved sprite data
     * and counters, and clears the hero, scene, message and fade state. It then recomputes every
     * sprite's cell mask from its stored bounds, forces a full tile redraw, and runs one
     * updateSprites to spawn what the camera sees.
     */
    private static void restoreSnapshot()
    {
        resetSlots();
        System.arraycopy(saveBackup, 0, spriteData, 0, spriteData.length);
        Actor.tries = Actor.savedTries;
        Actor.maxHearts = Actor.savedMaxHearts;
        Actor.gems = Actor.savedGems;
        Actor.tensCount = Actor.savedTens;
        Actor.thousandCount = Actor.savedThousand;
        Actor.twoThousandCount = Actor.savedTwoThousand;
        Actor.resetAll();
        Actor.hero = null;
        Actor.levelBytes = null;
        scoreReady = false;
        message = null;
        activeGroup = -1;
        activeStep = -1;
        triggerSprite = -1;
        player = null;
        cinematic = false;
        fadeDir = 0;
        for(int i = 0; i < spriteCount; i++)
        {
            spriteSlot[i] = -1;
            readSpriteBounds(i, Actor.scratchRect);
            spriteMask[i] = buildCellMask(Actor.scratchRect);
        }

        viewReady = true;
        viewDirty = true;
        hudRedraw = 0x1111;
        scrollOffset = 16;
        shakeActive = false;
        shakeTicks = 0;
        shakeDir = 4;
        resetCamera();
        updateSprites();
        System.gc();
    }

    /**
     * One simulation frame. Each live actor ticks, then runs enterState if it is a group member
     * during a scene, or updateState otherwise. The group then advances, every level sprite is
     * spawned or freed by camera overlap, and finally the camera and tile window follow.
     */
    private static void updateSprites()
    {
        boolean inScene = activeStep >= 0 && activeGroup >= 0;
        // During a cinematic scene input is discarded each frame, so held keys do not reach the
        // actors.
        if(inScene && cinematic)
            clearKeyState();
        for(int i = tailSlot; i >= 0; i = nextCursor)
        {
            nextCursor = nextSlot[i];
            Actor actor = slots[i];
            actor.tick();
            if(inScene && actor.groupIndex >= 0)
                actor.enterState();
            else
                actor.updateState();
        }

        if(activeGroup >= 0)
            if(activeStep < 0)
            {
                beginGroupLoad();
            } else
            {
                // Each step adds 3 to activeTick. The group ends once activeStep reaches
                // groupTicks: with groupTicks 10, it ends on the frame where activeStep becomes
                // 10.
                activeTick += 3;
                activeStep++;
                if(activeStep >= groupTicks[activeGroup])
                    endGroup();
            }
        long cameraMask = buildCellMask(cameraRect);
        for(int j = 0; j < spriteCount; j++)
        {
            int offset = spriteOffsets[j] + 2;
            int flags = spriteData[offset] << 8 | spriteData[offset + 1] & 0xff;
            int slot = spriteSlot[j];
            if(slot < 0)
            {
                // An unloaded sprite spawns if flag 4 is set, or if flag 2 is clear and its stored
                // bounds meet the camera rectangle. The cell-mask test rejects most sprites before
                // the exact rectangle test.
                if((flags & 4) != 0 || (flags & 2) == 0 && (spriteMask[j] & cameraMask) != 0L && rectsIntersect(cameraRect, readSpriteBounds(j, Actor.scratchRect)))
                {
                    allocSlot(j, false);
                    continue;
                }
                continue;
            }
            // A loaded sprite stays while flag 4 is set or while its actor's current bounds still
            // meet the camera. Otherwise it is freed, which returns its slot to the pool.
            if((flags & 4) != 0 || (spriteMask[j] & cameraMask) != 0L && rectsIntersect(cameraRect, slots[slot].bounds))
                continue;
            freeSlot(slot);
        }

        // In a cinematic scene, distance -5 makes the player's position win over the hero.
        if(player != null && cinematic)
        {
            trackTargetX(player.posX >> 8, -5);
            trackTargetY(player.posY >> 8, -5);
        }
        updateCamera(true);
        updateViewport(camX, camY);
    }

    /**
     * Moves to the next stage after a win and saves unless debugMode is set. levelNumber stops at
     * 9. Finishing the last level of chapter 1 with fewer than 3 chapters unlocked unlocks one and
     * sets menuCountdown to -1.
     */
    private static void advanceStage()
    {
        stage++;
        menuCountdown = stage;
        levelNumber++;
        if(levelNumber > 8)
            levelNumber = 9;
        if(levelNumber > 8 && chapter == 1 && unlockedChapters < 3)
        {
            unlockedChapters++;
            menuCountdown = -1;
        }
        if(!debugMode)
            writeSaveRecord();
    }

    /**
     * Draws the tile view, then every live actor whose drawOrder is 0 or more and whose flag 8 is
     * set, lowest drawOrder first.
     */
    private static void renderSprites(Graphics g)
    {
        int head = -1;
        for(int j = tailSlot; j >= 0; j = nextSlot[j])
        {
            int order = slots[j].drawOrder;
            if(order < 0 || (slots[j].flags & 0x3fffffff & 8) != 8)
                continue;
            int next = head;
            int prev = -1;
            // Finds the first entry with drawOrder >= order. prev ends on its predecessor, or -1
            // when inserting at the head.
            for(; next >= 0 && slots[next].drawOrder < order; next = slotChainNext[prev = next]);
            // Inserts into a singly linked chain through slotChainNext. For equal drawOrder, a
            // slot visited later goes before the earlier ones.
            if(prev < 0)
                head = j;
            else
                slotChainNext[prev] = (short)j;
            slotChainNext[j] = (short)next;
        }

        drawWrappedTiles(g, camX, camY);
        int slot;
        for(; head >= 0; head = slotChainNext[slot])
        {
            slot = head;
            slots[slot].draw();
        }

        nextCursor = head;
    }

    /**
     * Fills rect with the sprite's stored left, top, right and bottom, read as big-endian shorts
     * from record bytes 10 to 17, and returns it.
     */
    static short[] readSpriteBounds(int sprite, short rect[])
    {
        int offset = spriteOffsets[sprite] + 10;
        rect[0] = (short)(spriteData[offset] << 8 | spriteData[offset + 1] & 0xff);
        rect[1] = (short)(spriteData[offset + 2] << 8 | spriteData[offset + 3] & 0xff);
        rect[2] = (short)(spriteData[offset + 4] << 8 | spriteData[offset + 5] & 0xff);
        rect[3] = (short)(spriteData[offset + 6] << 8 | spriteData[offset + 7] & 0xff);
        return rect;
    }

    /**
     * Tests that all mask bits are set. It uses the stored record flags when the sprite has no
     * actor, and the actor's live flags otherwise. The stored test only sees bits inside
     * 0x300000ff.
     */
    private static boolean hasSpriteFlags(int handle, int mask)
    {
        int slot = slotIndexOf(handle);
        if(slot < 0)
        {
            int offset = spriteOffsets[handle] + 2;
            int flags = spriteData[offset] << 8 | spriteData[offset + 1] & 0xff;
            return (flags & (mask & 0x300000ff)) == (mask & 0x300000ff);
        }
        return (slots[slot].flags & 0x3fffffff & mask) == (mask & 0x3fffffff);
    }

    /**
     * Marks which 128-pixel cells of layer 0 the rectangle touches, one bit per cell in row-major
     * order, with one column per 128-pixel span of the map. Two masks that share no bit cannot
     * overlap, which lets callers skip rectsIntersect.
     */
    private static long buildCellMask(short rect[])
    {
        long mask = 0L;
        int lastCol = tileSetPixelW[0] - 1 >> 7;
        int lastRow = tileSetPixelH[0] - 1 >> 7;
        int right = rect[2] >> 7;
        if(right > lastCol)
            right = lastCol;
        int bottom = rect[3] >> 7;
        if(bottom > lastRow)
            bottom = lastRow;
        int row = rect[1] >> 7;
        if(row < 0)
            row = 0;
        int left = rect[0] >> 7;
        if(left < 0)
            left = 0;
        // Example: a 512-pixel-wide map has 4 columns. A rectangle from x 100 to 300 and y 0 to
        // 130 sets columns 0 to 2 in rows 0 and 1, which are bits 0, 1, 2, 4, 5 and 6. A long
        // holds at most 64 cells.
        int cols = lastCol + 1;
        // rowBit starts at the bit for column 0 of the first row and advances one full row width
        // per iteration.
        for(long rowBit = 1L << row * cols; row <= bottom; row++)
        {
            for(int col = left; col <= right; col++)
                mask |= rowBit << col;

            rowBit <<= cols;
        }

        return mask;
    }

    /**
     * A true write writes saveBuffer as record 1. A false one reads record 1, or on the first run
     * creates it with saveBuffer[0] = 2. All exceptions are ignored, so a failed store leaves
     * defaults in place.
     */
    private static void syncRecordStore(boolean write)
    {
        try
        {
            if(write)
            {
                // Record 1 exists once the first read has added it, since the first record added
                // to a new store gets id 1.
                recordStore = RecordStore.openRecordStore("Shrek3", true);
                recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            } else
            {
                recordStore = RecordStore.openRecordStore("Shrek3", true);
                if(recordStore.getNumRecords() > 0)
                {
                    recordStore.getRecord(1, saveBuffer, 0);
                } else
                {
                    saveBuffer[0] = 2;
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            }
            // hasSaveData is refreshed from the buffer after every read or write.
            hasSaveData = hasAnySave();
            recordStore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    /**
     * Optionally reloads the record, then copies the current chapter's block into the live fields.
     * In debugMode it instead unlocks everything and sets fixed counters.
     */
    private static void applySaveRecord(boolean read)
    {
        if(read)
            syncRecordStore(false);
        if(debugMode)
        {
            unlockedChapters = 3;
            levelNumber = 9;
            Actor.tries = 9;
            Actor.maxHearts = 7;
            if(Actor.hero != null)
                Actor.hero.hearts = 7;
            Actor.gems = 0;
            bestScore = 0;
            return;
        }
        unlockedChapters = saveBuffer[0];
        // levelNumber 0 means the chapter was never started. Screen 21 uses this to decide between
        // confirming an overwrite and starting fresh.
        levelNumber = saveBuffer[1 + 20 * chapter];
        chapterTries = saveBuffer[1 + 20 * chapter + 1];
        chapterMaxHearts = saveBuffer[1 + 20 * chapter + 2];
        chapterGems = saveBuffer[1 + 20 * chapter + 3];
        // The score read uses stage directly, while writeSaveRecord writes at stage-1 after
        // advanceStage has incremented it, so both refer to the same slot.
        bestScore = ((saveBuffer[5 + 20 * chapter + stage * 2] & 0xff) << 8) + (saveBuffer[5 + 20 * chapter + stage * 2 + 1] & 0xff);
    }

    /**
     * Chapter progress is written only when saveDirty is set, which level select clears, so a
     * replay from level select only updates best scores. bestScore keeps the higher of the old and
     * new scores, and the record is always flushed.
     */
    private static void writeSaveRecord()
    {
        if(saveDirty)
        {
            saveBuffer[0] = (byte)unlockedChapters;
            saveBuffer[1 + 20 * chapter] = (byte)levelNumber;
            saveBuffer[1 + 20 * chapter + 1] = (byte)chapterTries;
            saveBuffer[1 + 20 * chapter + 2] = (byte)chapterMaxHearts;
            saveBuffer[1 + 20 * chapter + 3] = (byte)chapterGems;
        }
        if(bestScore < levelScore)
            bestScore = levelScore;
        if(stage > 0)
        {
            saveBuffer[1 + 20 * chapter + 4 + (stage - 1) * 2] = (byte)(bestScore >> 8 & 0xff);
            saveBuffer[1 + 20 * chapter + 4 + (stage - 1) * 2 + 1] = (byte)(bestScore & 0xff);
        }
        syncRecordStore(true);
    }

    /**
     * Wipes all progress but sets 2 unlocked chapters again, then writes the record.
     */
    private static void clearSaveData()
    {
        saveBuffer[0] = 2;
        unlockedChapters = 2;
        for(int i = 1; i < saveBuffer.length; i++)
            saveBuffer[i] = 0;

        syncRecordStore(true);
        hasSaveData = false;
    }

    /**
     * Bytes 1, 21 and 41 are the level fields of the three chapter blocks.
     */
    private static boolean hasAnySave()
    {
        return saveBuffer[1] > 0 || saveBuffer[21] > 0 || saveBuffer[41] > 0;
    }

    /**
     * Closes the previous stream before replacing it, so passing null only closes. The offset
     * table is dropped with the old stream.
     */
    private static void setInputStream(DataInputStream stream)
        throws Exception
    {
        if(inputStream != null)
        {
            loadOffsets = null;
            inputStream.close();
        }
        inputStream = stream;
    }

    /**
     * Reads an offset table: a count, then that many ints, stored after a leading 0. Entry i spans
     * loadOffsets[i] to loadOffsets[i+1], measured from the end of the table. loadOffset and
     * loadIndex restart at 0.
     */
    private static void readOffsets()
        throws Exception
    {
        loadOffset = 0;
        loadIndex = 0;
        loadTotal = readShort();
        loadOffsets = new int[loadTotal + 1];
        loadOffsets[0] = 0;
        for(int i = 1; i < loadTotal + 1; i++)
            loadOffsets[i] = readInt();

    }

    /**
     * Skips by reading into a throwaway array, so a skip allocates as many bytes as it skips.
     */
    private static void skipBytes(long count)
        throws Exception
    {
        inputStream.readFully(new byte[(int)count]);
    }

    static byte readByte()
        throws Exception
    {
        return inputStream.readByte();
    }

    static void readBytes(byte buf[])
        throws Exception
    {
        inputStream.readFully(buf);
    }

    static short readShort()
        throws Exception
    {
        return inputStream.readShort();
    }

    /**
     * Joins a big-endian byte pair into a signed short. For example, 0x01 and 0x2C give 300.
     */
    static short toShort(byte high, byte low)
    {
        return (short)(high << 8 | low & 0xff);
    }

    private static int readInt()
        throws Exception
    {
        return inputStream.readInt();
    }

    private static long readLong()
        throws Exception
    {
        return inputStream.readLong();
    }

    static RecordStore recordStore;
    /**
     * Save record: byte 0 holds the unlocked chapters, followed by three 20-byte chapter blocks.
     */
    static byte saveBuffer[] = new byte[61];
    static DataInputStream inputStream;
    /**
     * Cursor state for stepwise loading: the entry being processed, bytes already consumed from
     * the current stream's data, the entry count and the offsets.
     */
    static int loadIndex;
    static int loadOffset;
    static int loadTotal;
    static int loadOffsets[];

    /**
     * keysNow is the mask seen this frame and keysPressedNow the bits newly set this frame.
     * keysTapped marks a second press of the same key within 4 frames. keysState is the live mask
     * changed by the key callbacks.
     */
    static int keysNow;
    static int keysPressedNow;
    static int keysTapped;
    static int keysPrev;
    static int tapCounter;
    static int keysState;
    /**
     * Queue of keysState snapshots taken at each key event, so a press shorter than a frame is
     * still seen. One slot always stays empty to tell full from empty, so the queue holds 5.
     */
    private static int keyRing[] = new int[6];
    private static int ringHead;
    private static int ringTail;

    static void clearKeyState()
    {
        keysNow = 0;
        keysPressedNow = 0;
        keysTapped = 0;
        keysPrev = 0;
        tapCounter = 0;
        keysState = 0;
        for(int i = 0; i < 6; i++)
            keyRing[i] = 0;

        ringTail = 0;
        ringHead = 0;
    }

    /**
     * Drops the event when the ring is full. The caller has already updated keysState either way.
     */
    private static boolean pushKeyEvent(int keys)
    {
        if((ringHead + 1) % 6 == ringTail)
        {
            return false;
        } else
        {
            keyRing[ringHead] = keys;
            ringHead = (ringHead + 1) % 6;
            return true;
        }
    }

    /**
     * With no event queued, the live keysState is returned, so held keys keep reporting.
     */
    private static int popKeyEvent()
    {
        if(ringHead == ringTail)
        {
            return keysState;
        } else
        {
            int i = keyRing[ringTail];
            ringTail = (ringTail + 1) % 6;
            return i;
        }
    }

    /**
     * Called once per paint. Example: bit 1 pressed on frame 10 sets keysPrev to 1 and tapCounter
     * to 0. If it is released and pressed again on frame 13, tapCounter is 3, so keysTapped
     * becomes 1 for that frame.
     */
    private static void updateKeyEdges()
    {
        int i = popKeyEvent();
        keysPressedNow = ~keysNow & i;
        keysNow = i;
        tapCounter++;
        if(keysPressedNow != 0)
        {
            if(keysPrev != 0 && tapCounter < 4 && keysPrev == keysPressedNow)
            {
                keysTapped = keysPressedNow;
                keysPrev = 0;
            } else
            {
                tapCounter = 0;
                keysTapped = 0;
                keysPrev = keysPressedNow;
            }
        } else
        if(keysTapped != 0)
            keysTapped = 0;
    }

    static boolean isKeyHeld(int mask)
    {
        return (keysNow & mask) != 0;
    }

    private static boolean anyKeyTapped()
    {
        return keysPressedNow != 0;
    }

    /**
     * True only on the frame a bit was first set. Any bit of mask counts.
     */
    static boolean isKeyTapped(int mask)
    {
        return (keysPressedNow & mask) != 0;
    }

    /**
     * Runs on the event thread. The snapshot is queued and read by the next paint.
     */
    protected final void keyPressed(int keyCode)
    {
        keysState |= keyCodeToMask(keyCode);
        pushKeyEvent(keysState);
    }

    protected final void keyReleased(int keyCode)
    {
        // A release clears the key's bits and also every bit the game currently sees as held.
        keysState &= ~(keyCodeToMask(keyCode) | keysNow);
        pushKeyEvent(keysState);
    }

    /**
     * Maps key codes to the game's bit masks. Codes 48 to 57 are the Canvas KEY_NUM0 to KEY_NUM9
     * values, and negative codes are device-specific. Some keys set two bits: 50 gives 65 (64 plus
     * 1) and 53 gives 262656 (262144 plus 512).
     */
    private static int keyCodeToMask(int keyCode)
    {
        switch(keyCode)
        {
        case 57:
            return 8192;

        case -1:
        case 1:
            return 1;

        case 56:
            return 2;

        case 52:
            return 4;

        case 50:
            return 65;

        case 54:
            return 8;

        case 51:
            return 128;

        case 53:
            return 262656;

        case 48:
            return 16;

        case 49:
            return 32;

        case 55:
            return 2048;

        case 21:
        case -6:
            return 65536;

        case 22:
        case -7:
            return 131072;

        case 20:
        case -5:
            return 262144;

        case 6:
        case -2:
            return 2;

        case 5:
        case -4:
            return 8;

        case 2:
        case -3:
            return 4;
        }
        return 0;
    }

    /**
     * Strict overlap of two left, top, right, bottom rectangles. Touching edges do not count, and
     * a rectangle with zero width never intersects.
     */
    static boolean rectsIntersect(short a[], short b[])
    {
        return a[0] != a[2] && b[0] != b[2] && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
    }

    static void offsetRect(short rect[], int dx, int dy)
    {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    static Random random = new Random();

    /**
     * Header fields of the image being rebuilt and the write state of outBuf. The PNG helpers
     * below share them, so only one image can be built at a time.
     */
    static int imgW = 0;
    static int imgH = 0;
    static int imgBpp = 0;
    static int imgPaletteBytes = 0;
    static int imgTransparent = 0;
    static int imgDataSize = 0;
    static int trnsSize = 0;
    static int bufSize = 0;
    static int bufPos = 0;
    static int bufCursor = 0;

    /**
     * >>> 1 makes the value non-negative before the modulo, so the result lies from min to max
     * inclusive. For example, 0 to 6 takes the remainder by 7.
     */
    static int randomInRange(int min, int max)
    {
        return (random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    /**
     * Lookup tables of 33 and 65 shorts, filled from /c by loadGlobal.
     */
    static short sinTable[] = new short[33];
    static short curveA[] = new short[65];
    static short curveB[] = new short[65];

    /**
     * Returns null instead of throwing on any failure, so the caller gets a missing image.
     */
    private static Image loadPlainImage(byte buf[], int offset)
    {
        try
        {
            outBuf = null;
            decodeImage(buf, offset);
            Image img = Image.createImage(outBuf, 0, outBuf.length);
            outBuf = null;
            return img;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Unlike loadPlainImage, this lets exceptions through to the caller.
     */
    private static Image loadMirroredImage(byte[] buf, int offset) throws Exception
    {
        outBuf = null;
        decodeMirrored(buf, offset, -1);
        Image image = Image.createImage(outBuf, 0, outBuf.length);
        outBuf = null;
        return image;
    }

    // Swaps the requested palette in place, decodes, then restores the first palette
    private static Image loadPaletteImage(byte[] buf, int offset, int palette) throws Exception
    {
        // Palette 0 is the one already in place, so nothing is swapped.
        if(palette <= 0)
            return loadPlainImage(buf, offset);
        // Extra palettes come one after another after the pixel data and 16 bytes of checksums, so
        // palette 1 starts at offset + 4 + dataSize + 16 + imgPaletteBytes. The chosen palette is
        // copied over the first one, and the first is put back after decoding so buf can produce
        // the other variants.
        readImageHeader(buf, offset);
        int rowBytes = (imgW * imgBpp + 7) / 8;
        int dataSize = (rowBytes + 1) * imgH;
        byte[] first = new byte[imgPaletteBytes];
        System.arraycopy(buf, offset + 4, first, 0, imgPaletteBytes);
        System.arraycopy(buf, offset + 4 + dataSize + 16 + imgPaletteBytes * palette, buf, offset + 4, imgPaletteBytes);
        Image image = loadPlainImage(buf, offset);
        System.arraycopy(first, 0, buf, offset + 4, imgPaletteBytes);
        return image;
    }

    /**
     * Same palette swap as loadPaletteImage, around a mirrored decode.
     */
    private static Image loadMirroredPalette(byte[] buf, int offset, int palette) throws Exception
    {
        if(palette <= 0)
            return loadMirroredImage(buf, offset);
        readImageHeader(buf, offset);
        int rowBytes = (imgW * imgBpp + 7) / 8;
        int dataSize = (rowBytes + 1) * imgH;
        byte[] first = new byte[imgPaletteBytes];
        System.arraycopy(buf, offset + 4, first, 0, imgPaletteBytes);
        System.arraycopy(buf, offset + 4 + dataSize + 16 + imgPaletteBytes * palette, buf, offset + 4, imgPaletteBytes);
        Image image = loadMirroredImage(buf, offset);
        System.arraycopy(first, 0, buf, offset + 4, imgPaletteBytes);
        return image;
    }

    /**
     * Rebuilds a complete PNG in outBuf from the packed image at offset: a 4-byte header, then
     * imgPaletteBytes of PLTE data, then imgDataSize bytes of stored zlib payload copied verbatim,
     * then the trailing checksum words. The result feeds Image.createImage.
     */
    private static void decodeImage(byte[] buf, int offset)
    {
        int pos = offset;
        readImageHeader(buf, pos);
        int width = imgW;
        int height = imgH;
        computeBufferSizes(width, height, imgBpp, imgPaletteBytes, imgTransparent);
        pos += 4;
        writePngHead(buf, width, height, imgBpp, imgPaletteBytes, pos, imgTransparent, imgDataSize);
        int dataPos = pos + imgPaletteBytes;
        // Pixel rows are already stored in PNG row format, one filter byte per row, so the payload
        // is copied unchanged.
        System.arraycopy(buf, dataPos, outBuf, bufCursor, imgDataSize);
        // The packed data carries its Adler-32 and CRC right after the pixels, and writePngTail
        // copies them.
        writePngTail(imgDataSize, buf, dataPos + imgDataSize);
    }

    // Builds the PNG with every row mirrored horizontally
    private static void decodeMirrored(byte[] buf, int offset, int height)
    {
        int pos = offset;
        readImageHeader(buf, pos);
        int width = imgW;
        // A negative height uses the header's height.
        if(height < 0)
            height = imgH;
        computeBufferSizes(width, height, imgBpp, imgPaletteBytes, imgTransparent);
        pos += 4;
        writePngHead(buf, width, height, imgBpp, imgPaletteBytes, pos, imgTransparent, imgDataSize);
        int dataPos = pos + imgPaletteBytes;
        int rowBytes = (width * imgBpp + 7) / 8;
        int shift;
        // shift ends as log2 of the bits per pixel (1, 2, 4 or 8), so column col starts at bit col
        // << shift of its row.
        for(shift = 0; 1 << shift < imgBpp; shift++) { }
        byte firstShift = (byte)(8 - imgBpp);
        byte firstMask = (byte)(255 << firstShift);
        byte pixelMask = (byte)~(255 << imgBpp);
        int index = 0;
        for(int row = 0; row < height; row++)
        {
            // Each row's filter byte is copied as is. Reversing the pixel order keeps the row
            // correct under filter type 0.
            outBuf[bufCursor + index] = buf[dataPos + index];
            index++;
            // Example with 4 bits per pixel and width 16: column 3 is read from row byte 1 at bit
            // offset 4, and written as column 12 into row byte 6 at bit offset 0. The other bits
            // of that byte are kept.
            for(int col = 0; col < width; col++)
            {
                int srcBit = col << shift;
                byte srcByte = buf[dataPos + (index + (srcBit >> 3))];
                int srcOff = srcBit & 7;
                byte pixel = (byte)((srcByte & firstMask >> srcOff) >> firstShift - srcOff);
                int dstBit = width - col - 1 << shift;
                int dstIndex = index + (dstBit >> 3);
                byte dstByte = outBuf[bufCursor + dstIndex];
                int dstOff = dstBit & 7;
                outBuf[bufCursor + dstIndex] = (byte)(dstByte & (255 << 8 - dstOff | 255 >> dstOff + imgBpp) | (pixel & pixelMask) << firstShift - dstOff);
            }

            index += rowBytes;
        }

        // The checksums are read 8 bytes further on than in decodeImage, from a second pair stored
        // after the first.
        writePngTail(imgDataSize, buf, dataPos + imgDataSize + 8);
    }

    /**
     * Header layout, high to low bits: bit 30 transparency flag, bits 26-29 bits per pixel, bits
     * 17-25 width, bits 8-16 height, bits 0-7 palette entry count minus one. For example, a low
     * byte of 15 gives 16 entries, so imgPaletteBytes is 48 palette bytes.
     */
    private static void readImageHeader(byte[] buf, int offset)
    {
        int header = readBigEndian(buf, offset, 4);
        imgTransparent = header >> 30 & 1;
        imgBpp = header >> 26 & 0xf;
        imgPaletteBytes = ((header & 0xff) + 1) * 3;
        imgH = header >> 8 & 0x1ff;
        imgW = header >> 17 & 0x1ff;
    }

    /**
     * Combines unsigned bytes, most significant first. With count 4 the result can be negative.
     */
    private static int readBigEndian(byte[] buf, int offset, int count)
    {
        int value = 0;
        for(int i = 0; i < count; ++i)
        {
            value <<= 8;
            value |= buf[offset + i] & 255;
        }
        return value;
    }

    /**
     * Sizes outBuf for the whole PNG: 33 bytes for the signature and IHDR, PLTE plus 12 bytes of
     * framing, an optional 13-byte tRNS, IDAT holding the pixels plus 11 bytes of zlib wrapping
     * and 12 of framing, and 12 bytes for IEND.
     */
    private static int computeBufferSizes(int width, int height, int bpp, int paletteBytes, int transparent)
    {
        int rowBytes = (width * bpp + 7) / 8;
        trnsSize = transparent == 0 ? 0 : 13;
        // Example: 16 pixels at 4 bits is 8 bytes per row, so 8 rows give 72 data bytes. With 48
        // palette bytes and no transparency, the buffer is 200 bytes.
        imgDataSize = (rowBytes + 1) * height;
        // trnsSize is 13 only because writeTransparency(1) writes exactly one alpha byte. A longer
        // tRNS chunk would overflow outBuf.
        bufSize = 33 + (paletteBytes + 12) + trnsSize + (imgDataSize + 11 + 12) + 12;
        bufPos = 33 + paletteBytes + 12 + trnsSize + 4;
        return rowBytes;
    }

    /**
     * Built by writePngHead and handed to Image.createImage. The loaders clear it after each
     * image.
     */
    static byte[] outBuf = null;

    // Writes the PNG signature, IHDR, PLTE, optional tRNS and the IDAT header
    private static void writePngHead(byte[] src, int width, int height, int bpp, int paletteBytes, int paletteOffset, int transparent, int dataSize)
    {
        // The size comes from computeBufferSizes, which must run first.
        outBuf = new byte[bufSize];
        bufCursor = 0;
        writeBytes(0x89504E47, 4);
        writeBytes(0x0D0A1A0A, 4);
        writeBytes(13, 4);
        writeBytes(0x49484452, 4);
        writeBytes(width, 4);
        writeBytes(height, 4);
        writeBytes(bpp, 1);
        // The bit depth byte comes first. This word then holds colour type 3 (indexed), followed
        // by compression, filter and interlace set to 0.
        writeBytes(0x03000000, 4);
        // The IHDR CRC covers the 4-byte type plus 13 data bytes, starting at offset 12, right
        // after the signature and length.
        writeBytes(crc32(-1, outBuf, 12, 17), 4);
        writeBytes(paletteBytes, 4);
        writeBytes(0x504C5445, 4);
        System.arraycopy(src, paletteOffset, outBuf, bufCursor, paletteBytes);
        bufCursor += paletteBytes;
        // The PLTE type starts at 37, after 33 bytes of signature and IHDR and its own 4-byte
        // length.
        writeBytes(crc32(-1, outBuf, 37, paletteBytes + 4), 4);
        if(transparent != 0)
        {
            writeTransparency(1);
        }
        // The IDAT length counts the zlib and stored-block headers and the Adler-32 along with the
        // pixels.
        writeBytes(11 + dataSize, 4);
        writeBytes(0x49444154, 4);
        // zlib header 0x78 0x9C, then a final stored block (0x01), so the pixel data is not
        // compressed. This only works while imgDataSize fits in 16 bits.
        writeBytes(0x789C01, 3);
        // A stored block's LEN is little-endian, so the bytes are swapped before the big-endian
        // writeBytes. NLEN must be its one's complement.
        int len = (dataSize << 8 | dataSize >> 8 & 0xFF) & 0xFFFF;
        // Example: 200 data bytes (0x00C8) become 0xC800, written as C8 00, and NLEN is written as
        // 37 FF.
        writeBytes(len, 2);
        writeBytes(~len, 2);
    }

    /**
     * Moves the cursor past the pixel bytes already copied, appends the stored Adler-32 and IDAT
     * CRC, then writes a zero-length IEND chunk with its fixed CRC.
     */
    private static void writePngTail(int dataSize, byte[] src, int start)
    {
        int adler = readBigEndian(src, start, 4);
        bufCursor += dataSize;

        writeBytes(adler, 4);
        int crc = readBigEndian(src, start + 4, 4);
        writeBytes(crc, 4);
        writeBytes(0, 4);
        writeBytes(0x49454E44, 4);
        writeBytes(0xAE426082, 4);
    }

    /**
     * Writes the low count bytes of value, most significant first, advancing bufCursor.
     */
    private static void writeBytes(int value, int count)
    {
        for(; count > 0; --count)
        {
            outBuf[bufCursor] = (byte)(value >> (count - 1) * 8);
            ++bufCursor;
        }
    }

    /**
     * Writes a tRNS chunk with the given alpha entries. All entries but the last are opaque, and
     * the last is 0, so the last palette index becomes transparent. The CRC covers the type plus
     * the data, from start.
     */
    private static void writeTransparency(int entries)
    {
        writeBytes(entries, 4);
        int start = bufCursor;
        writeBytes(0x74524E53, 4);
        for(int i = 0; i < entries - 1; ++i)
        {
            writeBytes(255, 1);
        }
        writeBytes(0, 1);
        writeBytes(crc32(-1, outBuf, start, entries + 4), 4);
    }

    /**
     * Standard reflected CRC-32 over data[offset .. offset+length). The branch emulates
     * an unsigned shift right with signed ints: clearing the sign bit before >>8 and then setting
     * bit 23 is the same as >>>8.
     */
    private static int crc32(int crc, byte[] data, int offset, int length)
    {
        // The table is built on the first call and reused afterwards.
        buildCrcTable();

        for(int i = 0; i < length; ++i)
        {
            int shifted;
            if(crc >= 0)
                shifted = crc >> 8;
            else
                shifted = (crc ^ 0x80000000) >> 8 | 0x800000;
            int index = (crc ^ data[offset + i]) & 0xff;
            crc = crcTable[index] ^ shifted;
        }

        // Callers pass -1 as the start value, and the final inversion completes the standard
        // CRC-32.
        return ~crc;
    }

    static int[] crcTable;

    /**
     * Standard CRC-32 table for the reflected polynomial 0xedb88320. XOR-ing with 0x80000000 after
     * >> 1 clears the copied sign bit, which makes it act as an unsigned shift.
     */
    private static void buildCrcTable()
    {
        if(crcTable != null)
            return;
        crcTable = new int[256];

        for(int n = 0; n < 256; ++n)
        {
            int c = n;

            for(int k = 0; k < 8; ++k)
            {
                if((c & 1) != 0)
                {
                    c = 0xedb88320 ^ (c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000);
                } else
                {
                    c = c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000;
                }
            }

            crcTable[n] = c;
        }
    }

    static boolean soundEnabled;
    /**
     * Index of the clip last started by playSound, or -1. stopSound stops only this clip.
     */
    static int currentSound = -1;
    private static AudioClip sounds[] = null;
    static int lineHeight = 9;
    /**
     * Menus are lists of string indices, and handleMenuAction switches on the same values. Item 9
     * also shows the current sound setting.
     */
    static final int menuPause[] = {
        2, 32, 3, 9, 38, 40
    };
    static final int menuFull[] = {
        33, 34, 35, 9, 37, 78, 39, 38, 40
    };
    static final int menuShort[] = {
        33, 9, 39, 38, 40
    };
    static final int menuChapters[] = {
        46, 47, 48
    };
    static final int menuTwoChapters[] = {
        46, 47
    };
    /**
     * Read at even positions, stage * 2, to pick the labels entry shown on screen 30 before a
     * stage.
     */
    static final int introLabels[] = {
        8, 2, 0, 1, 0, 1, 6, 1, 1, 1, 0, 1, 1, 1, 2, 1
    };
    static int textScroll;
    static int textOffset;
    static Image fontImages[];
    static byte fontMetrics[];
    /**
     * Eight dx, dy pairs around a point. Text is drawn at each of them behind the centre copy to
     * form an outline.
     */
    static final int outlineOffsets[] = {
        -1, 0, 1, 0, 0, 1, 0, -1, -1, 1, -1, -1, 1, -1, 1, 1
    };
    static boolean needsRedraw = false;

    /**
     * Glyph order of the font sheet: a character's index times 4 addresses its four fontMetrics
     * bytes. Text is uppercased before lookup.
     */
    private static final String FONT_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00a9\u0152\u00a1\u00bf\u00c4\u00d6\u00dc\u00c7\u00c0\u00c1\u00c2\u00c3\u00d2\u00d3\u00d4\u00d5\u00d9\u00da\u00d1\u00c8\u00c9\u00ca\u00cc\u00cd\u2190\u2192\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f";

    static int menuPhase;
    /**
     * HUD parts to redraw: 0x10 for tries, 0x100 for hearts and 0x1000 for gems. 0x1111 means
     * everything, including the background.
     */
    static int hudRedraw;
    static boolean dirty = false;
    static long lastPaint;
    static int loadProgress = 0;
    /**
     * Current screen, dispatched in paint. Apart from startGame, only changeScreen sets it.
     */
    static int screenState = 1;
    static int prevScreen;
    static int lastCommand;
    /**
     * Paints since the current screen started. Many screens do their one-time drawing when it
     * equals 1.
     */
    static int stateFrames = 0;
    static int loadingBarElement;
    /**
     * Dialogue drawn over the level while non-null.
     */
    static String message;
    /**
     * Menu cursor kept by handleMenuAction on screen 7 and restored when the menu is shown again.
     */
    static int savedMenuIdx = -1;
    static int menuSel;
    static boolean splashShown = false;
    static Graphics graphics;
    /**
     * Re-entrancy guard for paint.
     */
    static boolean painting;
    static boolean resetPending;
    static boolean confirmRestart;
    static boolean messageActive = false;
    /**
     * Set to elementCount, the spare last entry of elements and elementImages, which screen 9
     * clears after a level load.
     */
    static int loadedGroup = -1;
    /**
     * fadeDir 1 opens the bars, -1 closes them and 0 keeps them at rest. fadeStep tracks progress.
     */
    static int fadeStep;
    static int fadeDir;
    static boolean fadeMessage;

    /**
     * Does nothing while sound is off. Otherwise it stops the current clip first, so only one
     * plays, and ignores indices without a loaded clip.
     */
    static void playSound(int sound)
    {
        if(!soundEnabled)
            return;
        stopSound();
        if(sounds != null && sound >= 0 && sounds[sound] != null)
        {
            sounds[sound].play(1, 5);
            currentSound = sound;
        }
    }

    private static void stopSound()
    {
        if(sounds != null && currentSound >= 0 && sounds[currentSound] != null)
        {
            sounds[currentSound].stop();
            currentSound = -1;
        }
    }

    /**
     * Reads all of /sou at once, then cuts out one clip per offset entry, skipping each entry's
     * first byte. Failures are swallowed, and playSound skips clips that are missing.
     */
    private static void loadSounds()
    {
        try
        {
            setInputStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
            readOffsets();
            sounds = new AudioClip[loadTotal];
            byte data[] = new byte[loadOffsets[loadTotal]];
            int offsets[] = loadOffsets;
            readBytes(data);
            setInputStream(null);
            System.gc();
            for(int i = 0; i < loadTotal; i++)
            {
                // Example: entries starting at 0 and 500 give a 499-byte clip read from byte 1.
                byte clip[] = new byte[offsets[i + 1] - offsets[i] - 1];
                System.arraycopy(data, offsets[i] + 1, clip, 0, clip.length);
                sounds[i] = new AudioClip(1, clip, 0, clip.length);
            }

            System.gc();
            currentSound = -1;
        }
        catch(Exception exception) { }
    }

    /**
     * Draws at most the given lines, starting at char start. With splitAtBar set, lines split at
     * '|'; otherwise they wrap near width chars at the last space. textOffset holds where the next
     * page starts, and 0 means everything fit. Lines below y 142 stop drawing.
     */
    private static void drawWrappedText(String text, int start, int x, int y, int anchor, int lines, int width, boolean splitAtBar, int font)
    {
        graphics.setClip(0, 0, 128, 142);
        int end = start;
        int length = text.length();
        for(; lines > 0; lines--)
        {
            if(splitAtBar)
            {
                // In bar mode the line ends at the next '|' or at the end of the text. The bar
                // itself is stepped over below.
                for(; end < length && text.charAt(end) != '|'; end++);
            } else
            if((end += width) < length)
            {
                // In width mode the scan steps back from start plus width to the last space, which
                // stays on this line. Example: 'HELLO WORLD AGAIN' with width 8 stops at index 5,
                // draws 'HELLO ' and starts the next line at 6.
                for(; end > start && text.charAt(end) != ' '; end--);
                if(end > start)
                    end++;
            } else
            {
                end = length;
            }
            // A line starting below 142 stops the call without updating textOffset. Lines above 0
            // are skipped but still counted.
            if(y > 142)
                return;
            if(y >= 0)
                drawTextLine(text, start, end, x, y, anchor, font);
            if(end == length)
            {
                textOffset = 0;
                return;
            }
            textOffset = end;
            y += lineHeight;
            if(splitAtBar)
            {
                end++;
                textOffset++;
            }
            start = end;
        }
        // All lines were used, so the next page starts at start.
        textOffset = start;
    }

    /**
     * Draws one line from the font sheet in two passes. The first pass sums the widths (3 for a
     * space, 4 for an unknown character, glyph width plus 1 otherwise) to apply the anchor. The
     * second clips to each glyph and offsets the sheet so the glyph lands there.
     */
    private static void drawTextLine(String text, int start, int end, int x, int y, int anchor, int font)
    {
        String line = text.substring(start, end).toUpperCase();
        int length = line.length();
        int lineWidth = 0;
        for(int i = 0; i < length; i++)
        {
            char c = line.charAt(i);
            if(c == ' ')
            {
                lineWidth += 3;
            } else
            {
                int glyph = FONT_CHARS.indexOf(c);
                if(glyph >= 0)
                    lineWidth += fontMetrics[(glyph << 2) + 2] + 1;
                else
                    lineWidth += 4;
            }
        }

        // Anchor 8 is Graphics.RIGHT and 1 is HCENTER, so x is then the right edge or the centre.
        // Any other value draws from x.
        if((anchor & 8) != 0)
            x -= lineWidth;
        else
        if((anchor & 1) != 0)
            x -= lineWidth / 2;
        for(int i = 0; i < length; i++)
        {
            char c = line.charAt(i);
            if(c == ' ')
            {
                x += 3;
            } else
            {
                int glyph = FONT_CHARS.indexOf(c);
                if(glyph >= 0)
                {
                    // The four fontMetrics bytes of a glyph are sheet x, sheet y, width and
                    // height. Glyph bottoms align at y + 7.
                    graphics.setClip(x, y + 7 - (fontMetrics[(glyph << 2) + 3] & 0xff), fontMetrics[(glyph << 2) + 2] & 0xff, fontMetrics[(glyph << 2) + 3] & 0xff);
                    graphics.drawImage(fontImages[font], x - (fontMetrics[glyph << 2] & 0xff), y - (fontMetrics[(glyph << 2) + 1] & 0xff) + 7 - (fontMetrics[(glyph << 2) + 3] & 0xff), 20);
                    x += fontMetrics[(glyph << 2) + 2] + 1;
                } else
                {
                    x += 4;
                }
            }
        }

    }

    /**
     * With all set, draws every item into the current graphics. Otherwise it redraws only the
     * selected item with fonts 0 and 1 swapped, which the callers place over a fresh copy of the
     * buffer.
     */
    private static void drawMenu(int items[], boolean all)
    {
        int count = items.length;
        if(all)
        {
            for(int n = 0; n < count; n++)
            {
                // Centres count items of 11 px each in the 115 px area. The 8 offset copies give an
                // outline, and the centre copy is drawn in the other font colour.
                int y = (115 - count * 11) / 2 + (n + 1) * 11 + 5;
                String s = strings[items[n]];
                if(items[n] == 9)
                    s = s + " : " + strings[soundEnabled ? 12 : 13];
                for(int o = 0; o < 8; o++)
                    drawWrappedText(s, 0, 64 + outlineOffsets[o * 2], y + outlineOffsets[o * 2 + 1], 1, 1, 26, false, 0);

                drawWrappedText(s, 0, 64, y, 1, 1, 26, false, 1);
            }

        } else
        {
            int y = (115 - count * 11) / 2 + (menuSel + 1) * 11 + 5;
            String s = strings[items[menuSel]];
            if(items[menuSel] == 9)
                s = s + " : " + strings[soundEnabled ? 12 : 13];
            for(int o = 0; o < 8; o++)
                drawWrappedText(s, 0, 64 + outlineOffsets[o * 2], y + outlineOffsets[o * 2 + 1], 1, 1, 26, false, 1);

            drawWrappedText(s, 0, 64, y, 1, 1, 26, false, 0);
        }
    }

    /**
     * Turns soft-key Commands into key presses with codes -6 and -7, which keyCodeToMask maps to
     * 65536 and 131072. Earlier key state is cleared first, so the press is a new edge.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        clearKeyState();
        if(command == softLeftCommand)
            keyPressed(-6);
        else
        if(command == softRightCommand)
            keyPressed(-7);
    }

    private static void setSoftKeys(String left, String right)
    {
        applySoftKeys(left, right);
    }

    private static String softLeftLabel = "";
    private static String softRightLabel = "";
    private static Command softLeftCommand, softRightCommand;

    /**
     * Rebuilds the Commands only when a label changes, since paint calls this every frame. The
     * left one is created as type 3 (CANCEL) and the right one as type 4 (OK).
     */
    private static void applySoftKeys(String left, String right)
    {
        try
        {
            Displayable display = GloftSTTH.canvas;
            if(left.compareTo(softLeftLabel) != 0 || right.compareTo(softRightLabel) != 0)
            {
                if(softRightCommand != null)
                {
                    display.removeCommand(softRightCommand);
                    softRightCommand = null;
                }
                if(softLeftCommand != null)
                {
                    display.removeCommand(softLeftCommand);
                    softLeftCommand = null;
                }
                softLeftLabel = left;
                softRightLabel = right;
                softLeftCommand = new Command(softLeftLabel, 3, 2);
                softRightCommand = new Command(softRightLabel, 4, 1);
                display.addCommand(softLeftCommand);
                display.addCommand(softRightCommand);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Pause menu line: draws the letterbox bars, then shows the selected item as '< item >' near
     * the bottom.
     */
    private static void drawSelectedItem(int items[])
    {
        drawFade();
        menuPhase = 2 - menuPhase;
        String s = strings[items[menuSel]];
        if(items[menuSel] == 9)
            s = s + " : " + strings[12 + (soundEnabled ? 0 : 1)];
        s = "< " + s + " >";
        drawWrappedText(s, 0, 64, 131, 1, 1, 26, false, 1);
    }


    /**
     * Mask 5 moves up and mask 10 moves down, each wrapping at the ends. Returns true when the
     * cursor moved, so the caller redraws.
     */
    private static boolean moveMenuCursor(int count)
    {
        if(isKeyTapped(5))
        {
            menuSel--;
            if(menuSel < 0)
                menuSel = count - 1;
            return true;
        }
        if(isKeyTapped(10))
        {
            menuSel++;
            if(menuSel >= count)
                menuSel = 0;
            return true;
        }
        return false;
    }

    /**
     * Acts only on a 0x60000 tap. The item is a string index, kept in lastCommand so screen 21 can
     * tell items 33, 34 and 35 apart.
     */
    private static void handleMenuAction(int item)
    {
        if(!isKeyTapped(0x60000))
            return;
        if(screenState == 7)
            savedMenuIdx = menuSel;
        stateFrames = -1;
        lastCommand = item;
        switch(item)
        {
        default:
            break;

        case 2:
            hudRedraw = 0x1111;
            changeScreen(10);
            break;

        case 33:
        case 34:
        case 35:
            menuSel = 1;
            changeScreen(21);
            break;

        case 39:
            changeScreen(6);
            break;

        case 38:
            changeScreen(22);
            break;

        case 40:
            System.gc();
            changeScreen(3);
            break;

        case 9:
            soundEnabled = !soundEnabled;
            if(soundEnabled)
            {
                if(screenState == 7)
                    playSound(0);
                else
                    playSound(8);
            } else
            {
                stopSound();
            }
            break;

        case 3:
            confirmRestart = true;
            changeScreen(12);
            break;

        case 78:
            changeScreen(61);
            break;

        case 37:
            changeScreen(50);
            chapter = 0;
            break;

        case 32:
            changeScreen(28);
            break;
        }
    }

    /**
     * Fills the rectangle except its top and bottom rows, then draws those two rows in the border
     * colour.
     */
    private static void fillPanel(int x, int y, int w, int h, int fill, 
            int border)
    {
        graphics.setClip(x, y, w, h);
        graphics.setColor(fill);
        graphics.fillRect(x, y + 1, w, h - 2);
        graphics.setColor(border);
        graphics.drawLine(x, y, x + w, y);
        graphics.drawLine(x, (y + h) - 1, x + w, (y + h) - 1);
    }

    private static void resetHudRedraw()
    {
        hudRedraw = 0x1111;
    }

    static void addHudRedraw(int parts)
    {
        hudRedraw |= parts;
    }



    /**
     * A full request draws the whole HUD. Otherwise each requested part redraws its background
     * region, set through HudElement's static rectangle, and then its value. hudRedraw is cleared
     * either way.
     */
    private static void drawHudPanels()
    {
        HudElement hud = elements[hudElement];
        if(hudRedraw == 0x1111)
        {
            hud.draw(0, 0, 0, 0, false);
            if(stage != 1 && stage != 5)
            {
                hud.draw(0, 1, 5, 0, false);
            } else
            {
                elements[typeValue(1, 1)].draw(0, 6, 5, 0, false);
            }
            drawWrappedText("X " + Actor.tries, 0, 27, 4, 4, 2, 28, false, 2);
            drawWrappedText("X " + Actor.gems, 0, 101, 4, 4, 2, 28, false, 2);
            drawHearts();
            hudRedraw = 0;
            return;
        }
        if((hudRedraw & 0x10) != 0)
        {
            HudElement.active = true;
            HudElement.x = 26;
            HudElement.y = 6;
            HudElement.width = 39;
            HudElement.height = 12;
            hud.draw(0, 0, 0, 0, false);
            drawWrappedText("X " + Actor.tries, 0, 27, 4, 4, 2, 28, false, 2);
        }
        if((hudRedraw & 0x100) != 0)
        {
            HudElement.active = true;
            HudElement.x = 41;
            HudElement.y = 4;
            HudElement.width = 78;
            HudElement.height = 16;
            hud.draw(0, 0, 0, 0, false);
            drawHearts();
        }
        if((hudRedraw & 0x1000) != 0)
        {
            HudElement.active = true;
            HudElement.x = 108;
            HudElement.y = 6;
            HudElement.width = 128;
            HudElement.height = 12;
            hud.draw(0, 0, 0, 0, false);
            drawWrappedText("X " + Actor.gems, 0, 101, 4, 4, 2, 28, false, 2);
        }
        hudRedraw = 0;
    }

    /**
     * Up to four hearts go in a row from x 41, 10 pixels apart, and any more go in a second row
     * from x 46, 4 pixels lower. Fewer than 5 max hearts moves the row down to y 6. Example: 6 max
     * and 3 left draws full frames at 41, 51 and 61, an empty one at 71, and empties at 46 and 56
     * on the lower row.
     */
    private static void drawHearts()
    {
        HudElement hud = elements[hudElement];
        int y = 4;
        if(Actor.maxHearts < 5)
            y += 2;
        for(int n = 0; n < Actor.maxHearts; n++)
        {
            int frame = n < Actor.hero.hearts ? 2 : 7;
            if(n > 3)
                hud.draw(0, frame, 46 + (n - 4) * 10, y + 4, false);
            else
                hud.draw(0, frame, 46 + n * 10 - 5, y, false);
        }

    }

    /**
     * Result screen: count and value for each of the three score kinds, a red rule, then this
     * level's score and the best score.
     */
    private static void drawStats()
    {
        HudElement icons = elements[statsElement];
        clearScreen();
        drawWrappedText(strings[25], 0, 64, 10, 1, 2, 28, false, 2);
        icons.draw(0, 2, 15, 40, false);
        icons.draw(0, 0, 15, 70, false);
        icons.draw(0, 5, 15, 100, false);
        icons.draw(0, 2, 15, 40, false);
        icons.draw(0, 0, 15, 70, false);
        // The multipliers 1000, 10 and 2000 match the levelScore formula in screen 10.
        drawWrappedText(String.valueOf(Actor.thousandCount), 0, 30, 30, 4, 2, 28, false, 0);
        drawWrappedText("X 1000", 0, 55, 30, 4, 2, 28, false, 0);
        drawWrappedText(String.valueOf(Actor.thousandCount * 1000), 0, 115, 30, 8, 2, 28, false, 0);
        drawWrappedText(String.valueOf(Actor.tensCount), 0, 30, 60, 4, 2, 28, false, 0);
        drawWrappedText("X 10", 0, 55, 60, 4, 2, 28, false, 0);
        drawWrappedText(String.valueOf(Actor.tensCount * 10), 0, 115, 60, 8, 2, 28, false, 0);
        drawWrappedText(String.valueOf(Actor.twoThousandCount), 0, 30, 90, 4, 2, 28, false, 0);
        drawWrappedText("X 2000", 0, 55, 90, 4, 2, 28, false, 0);
        drawWrappedText(String.valueOf(Actor.twoThousandCount * 2000), 0, 115, 90, 8, 2, 28, false, 0);
        fillScreen(graphics, 0xff0000, 112, 2);
        drawWrappedText(strings[23], 0, 15, 117, 4, 2, 28, false, 0);
        drawWrappedText(String.valueOf(levelScore), 0, 115, 117, 8, 2, 28, false, 0);
        drawWrappedText(strings[24], 0, 15, 127, 4, 2, 28, false, 0);
        drawWrappedText(String.valueOf(bestScore), 0, 115, 127, 8, 2, 28, false, 0);
    }

    /**
     * Reads the chapter's 8 scores from saveBuffer at 5 + 20 * chapter as big-endian pairs, the
     * same layout writeSaveRecord writes.
     */
    private static void drawHighScores()
    {
        clearScreen();
        drawWrappedText(strings[37], 0, 64, 10, 1, 2, 28, false, 1);
        drawWrappedText(strings[menuChapters[chapter]], 0, 100, 20, 1, 2, 28, false, 1);
        for(int level = 0; level < 8; level++)
        {
            drawWrappedText(strings[50 + level], 0, 40, 30 + level * 12, 1, 2, 28, false, 1);
            int offset = 5 + chapter * 20 + level * 2;
            drawWrappedText(String.valueOf(((saveBuffer[offset] & 0xff) << 8) + (saveBuffer[offset + 1] & 0xff)), 0, 105, 30 + level * 12, 8, 2, 28, false, 0);
        }

    }

    /**
     * Called when the canvas is shown again, and by paint after a long gap. An interrupted level
     * goes to the pause screen, the pause screen resets its cursor, and screens 7 and 15 replay
     * sound 0 once splashShown is set. Key state is cleared.
     */
    protected final void showNotify()
    {
        dirty = true;
        hudRedraw = 0x1111;
        if(screenState == 10)
            changeScreen(11);
        else
        if(screenState == 11)
            menuSel = 0;
        else
        if(screenState == 7 || screenState == 15)
        {
            if(splashShown)
                playSound(0);
        } else
        if(screenState == 0 && stateFrames >= 175)
            menuSel = 1;
        clearKeyState();
        System.gc();
    }

    /**
     * Switches screens. It resets text paging and input, blanks the soft keys, marks the screen
     * dirty and sets the cursor default. Screens 9 and 34 draw their static parts into backBuffer
     * here, and entering 24 or 19 plays a sound.
     */
    static void changeScreen(int screen)
    {
        textOffset = 0;
        textScroll = 0;
        clearKeyState();
        applySoftKeys(strings[21], strings[21]);
        dirty = true;
        // Leaving screen 7 stops its sound.
        if(screenState == 7)
            stopSound();
        // Screen 21 opens on item 1. Moving to or from screen 3 keeps the cursor of the screen
        // being returned to.
        if(screen == 21)
            menuSel = 1;
        else
        if(screen == 7)
        {
            stage = 0;
            if(!splashShown)
                playSound(0);
            splashShown = true;
        } else
        if(screen != 3 && screenState != 3)
            menuSel = 0;
        // A move from 24 to 11 is ignored and screen 24 stays, although input and soft keys have
        // already been reset.
        if(screenState == 24 && screen == 11)
            return;
        // The loading screen's background is drawn once into the buffer, using strings 50 and 58
        // offset by stage, and screen 9 copies it each frame.
        if(screen == 9)
        {
            menuCountdown = stage;
            splashShown = false;
            // graphics is left pointing at backBuffer. paint sets it back to the screen Graphics
            // on its next call.
            graphics = backBufferGraphics;
            clearScreen();
            drawWrappedText(strings[50 + stage], 0, 64, 10, 1, 1, 128, false, 0);
            drawWrappedText(strings[58 + stage], 0, 64, 20, 1, 2, 128, true, 1);
            elements[loadingBarElement].draw(0, 0, 15, 140, false);
            drawWrappedText(strings[49], 0, 74, 117, 1, 2, 128, true, 0);
        }
        if(screen == 24)
            playSound(2);
        else
        if(screen == 19)
            playSound(1);
        else
        if(screen == 34)
        {
            graphics = backBufferGraphics;
            clearScreen();
            drawWrappedText(strings[7], 0, 64, 71, 1, 4, 22, false, 2);
        } else
        if(screen == 11)
            stopSound();
        screenState = screen;
        stateFrames = 0;
    }

    /**
     * Pressing the keys in debugKeys in order toggles debugMode on the main menu. Any other
     * tap restarts the sequence.
     */
    private void handleDebugToggle()
    {
        if(isKeyTapped(debugKeys[debugKeyCount]))
        {
            // The count advances on each matching tap. The fourth match resets it and toggles the
            // mode when on screen 7.
            if(debugKeyCount++ >= 3)
            {
                debugKeyCount = 0;
                if(screenState == 7)
                {
                    debugMode = !debugMode;
                    dirty = true;
                    needsRedraw = true;
                    return;
                }
            }
        } 
        else if(anyKeyTapped())
            debugKeyCount = 0;
    }

    /**
     * Drives every screen. It advances stateFrames, turns queued key events into this frame's
     * edges, then runs the current screen's case. Exceptions inside a screen are swallowed, so the
     * next frame tries again.
     */
    protected final void paint(Graphics g)
    {
        if(painting)
            return;
        painting = true;
        graphics = g;
        stateFrames++;
        // A gap of more than 3 seconds on one of these screens is treated as a return from an
        // interruption.
        if(System.currentTimeMillis() - lastPaint > 3000L && (screenState == 10 || screenState == 11 ||
            screenState == 7 || screenState == 19 || screenState == 15))
            showNotify();
        lastPaint = System.currentTimeMillis();
        updateKeyEdges();
        try
        {
            switch(screenState)
            {
            // Screen 1 runs once: it loads strings and sounds, then moves to screen 0.
            case 1:
                loadVersionString();
                loadSounds();
                changeScreen(0);
                stateFrames = 0;
                break;

            case 0:
                fillScreen(g, 0, 0, 142);
                // All global resources load inside a single paint, because the loop repeats until
                // loadGlobal reports 100.
                while(loadProgress < 100) 
                    loadProgress = loadGlobal();

                // Screen 0 is timed by paint count: two images for 35 frames each, text pages
                // every 35 frames until frame 175, another image until frame 210, then the sound
                // question.
                if(stateFrames < 35)
                {
                    if(stateFrames == 1)
                    {
                      Image logoImage = Image.createImage("/logo.png");
                      fillScreen(backBufferGraphics, 0, 0, 142);
                      backBufferGraphics.drawImage(logoImage, 64, 71, 3);
                    }

                    g.drawImage(backBuffer, 0, 0, 20);
                    setSoftKeys(strings[21], strings[21]);
                    break;
                }                

                if(stateFrames < 70)
                {
                    if(stateFrames == 35)
                    {
                      Image bgLogoImage = Image.createImage("/dreamworks.png");
                      fillScreen(backBufferGraphics, 0x221F1F, 0, 142);
                      backBufferGraphics.drawImage(bgLogoImage, 64, 20, 17);
                    }
                    g.drawImage(backBuffer, 0, 0, 20);
                    break;
                }

                if(stateFrames < 175)
                {
                    // Every 35 frames, textScroll takes the page start that the last
                    // drawWrappedText left in textOffset.
                    if((stateFrames - 70) % 35 == 0)
                        textScroll = textOffset;
                    drawWrappedText(strings[75], textScroll, 64, 8, 1, 12, 26, true, 1);
                    break;
                }

                if(stateFrames < 210)
                {
                    if(stateFrames == 175)
                    {
                      fillScreen(backBufferGraphics, 0, 0, 142);
                      splashImage = Image.createImage("/atvi_logo.png");
                      backBufferGraphics.drawImage(splashImage, 25, 106, 0);
                      splashImage = null;
                      graphics = backBufferGraphics;
                      drawWrappedText(strings[80], 0, 64, 10, 1, 10, 26, true, 1);
                      graphics = g;
                    }
                    g.drawImage(backBuffer, 0, 0, 20);
                    menuSel = 1;
                    break;
                }

                if(stateFrames < 210) {
                    break;
                }
                fillScreen(backBufferGraphics, 0x221F1F, 0, 142);
                fillPanel(0, 41, 128, 60, -13148160, -4466345);
                drawWrappedText(strings[5], 0, 64, 61, 1, 20, 26, false, 1);
                // Mask 3 toggles between the two answers. A 0x60000 tap accepts, and the first
                // answer turns sound on.
                if(isKeyTapped(3))
                    menuSel = 1 - menuSel;
                // The font choice swaps with menuSel, so the selected answer stands out.
                for(int i = 0; i < 2; i++)
                    drawWrappedText(strings[12 + i], 0, 64, 71 + i * 10, 1, 20, 26, false, menuSel != 0 ? 1 + i : 2 - i);
                setSoftKeys(strings[21], strings[22]);
                if(isKeyTapped(0x60000))
                {
                    soundEnabled = menuSel == 0;
                    loadProgress = 0;
                    changeScreen(15);
                }
                break;

            case 15:
                if(stateFrames == 1)
                {
                    graphics = backBufferGraphics;
                    clearScreen();
                    Image asgLogoImage = Image.createImage("/splash.png");
                    backBufferGraphics.drawImage(asgLogoImage, 64, 71, 3);
                    graphics = g;
                    playSound(0);
                    splashShown = true;
                }
                g.drawImage(backBuffer, 0, 0, 20);
                setSoftKeys(strings[21], strings[21]);
                // The prompt blinks, shown for 3 frames of every 6. Mask 512 continues.
                if(stateFrames % 6 < 3)
                    drawWrappedText(strings[0], 0, 64, 134, 1, 20, 26, false, 2);
                if(isKeyTapped(512))
                    changeScreen(7);
                break;

            case 7:
                // The longer menu is used once save data exists, or in debugMode.
                int menu[] = hasSaveData ? menuFull : menuShort;
                if (debugMode)
                    menu = menuFull;
                if(stateFrames == 1)
                {
                    graphics = backBufferGraphics;
                    clearScreen();
                    drawMenu(menu, true);
                    graphics = g;
                }

                if (needsRedraw)
                {
                    needsRedraw = false;
                    dirty = true;
                    graphics = backBufferGraphics;
                    clearScreen();
                    drawMenu(menu, true);
                    graphics = g;
                }

                // Restores the cursor saved by handleMenuAction when coming back from a submenu.
                if(savedMenuIdx != -1)
                {
                    menuSel = savedMenuIdx;
                    savedMenuIdx = -1;
                }
                cinematic = false;
                
                handleDebugToggle();
                // The buffer copy and highlight are redrawn only on cursor moves or dirty frames.
                if(moveMenuCursor(menu.length) || dirty)
                {
                    dirty = false;
                    g.setClip(0, 0, 128, 142);
                    g.drawImage(backBuffer, 0, 0, 20);
                    drawMenu(menu, false);
                }
                boolean soundBefore = soundEnabled;

                setSoftKeys(strings[21], strings[22]);

                handleMenuAction(menu[menuSel]);

                // Toggling sound changes the label text, so the whole menu is rebuilt on the next
                // frame.
                if(soundBefore != soundEnabled)
                {
                    dirty = true;
                    needsRedraw = true;
                }

                prevScreen = 7; 
                break;

            // Confirmation before overwriting a chapter in progress. Left soft returns to the
            // menu. Right soft resets the chapter, saves it and starts loading.
            case 34:
                if(dirty)
                {
                    dirty = false;
                    g.drawImage(backBuffer, 0, 0, 20);
                }
                setSoftKeys(strings[13], strings[12]);
                if(isKeyTapped(65536))
                    changeScreen(7);
                else
                if(isKeyTapped(131072))
                {
                    resetLevelStats();
                    writeSaveRecord();
                    changeScreen(9);
                }
                break;

            case 21:
                int chapters[] = unlockedChapters > 2 ? menuChapters : menuTwoChapters;
                if(stateFrames == 1)
                {
                    graphics = backBufferGraphics;
                    clearScreen();
                    drawMenu(chapters, true);
                    graphics = g;
                }
                if(moveMenuCursor(chapters.length) || dirty)
                {
                    dirty = false;
                    g.setClip(0, 0, 128, 142);
                    g.drawImage(backBuffer, 0, 0, 20);
                    drawMenu(chapters, false);
                }
                setSoftKeys(strings[17], strings[22]);
                // Picking a chapter loads its saved fields and sets saveDirty. Item 33 asks for
                // confirmation when the chapter has progress. Item 34 resumes at the saved level.
                // Item 35 opens level select, without saving progress, when more than one level
                // has been reached.
                if(isKeyTapped(0x60000))
                {
                    chapter = menuSel;
                    applySaveRecord(false);
                    saveDirty = true;
                    if(lastCommand == 33)
                    {
                        if(levelNumber > 0)
                        {
                            changeScreen(34);
                            break;
                        }
                        // resetLevelStats changes only the live fields and the score bytes.
                        // Writing and then reading the record brings the buffer and the fields
                        // into line.
                        resetLevelStats();
                        writeSaveRecord();
                        applySaveRecord(false);
                        changeScreen(9);
                    } else
                    if(lastCommand == 34)
                    {
                        if(levelNumber == 0)
                            break;
                        // levelNumber counts from 1 while stage counts from 0. levelNumber 9, a
                        // finished chapter, would give stage 8, so it is clamped to 7.
                        stage = levelNumber - 1;
                        if(stage == 8)
                            stage--;
                        applySaveRecord(false);
                        changeScreen(9);
                    } else
                    if(lastCommand == 35 && levelNumber > 1)
                    {
                        saveDirty = false;
                        menuSel = 0;
                        chapterTries = 4 - chapter;
                        chapterGems = 0;
                        chapterMaxHearts = 3;
                        chapterGems = 0;
                        changeScreen(8);
                    }
                } else
                if(isKeyTapped(65536))
                {
                    changeScreen(prevScreen);
                    menuSel = 0;
                }
                break;

            case 8:
                // Lists levels 1 to levelNumber - 1, centred vertically with lineHeight spacing.
                int reached = levelNumber - 1;
                if(stateFrames == 1)
                {
                    graphics = backBufferGraphics;
                    clearScreen();
                    for(int level = 0; level < reached; level++)
                    {
                        int y = (142 - reached * lineHeight) / 2 + level * lineHeight;
                        for(int o = 0; o < 8; o++)
                            drawWrappedText(strings[1] + " " + (level + 1), 0, 64 + outlineOffsets[o * 2], y + outlineOffsets[o * 2 + 1], 1, 1, 26, false, 0);

                        drawWrappedText(strings[1] + " " + (level + 1), 0, 64, y, 1, 1, 26, true, 1);
                    }

                    graphics = g;
                }

                if(moveMenuCursor(reached) || dirty)
                {
                    dirty = false;
                    g.setClip(0, 0, 128, 142);
                    g.drawImage(backBuffer, 0, 0, 20);
                    int y = (142 - reached * lineHeight) / 2 + menuSel * lineHeight;

                    for(int o = 0; o < 8; o++)
                    {
                        drawWrappedText(strings[1] + " " + (menuSel + 1), 0, 64 + outlineOffsets[o * 2], y + outlineOffsets[o * 2 + 1], 1, 1, 26, false, 1);
                    }

                    drawWrappedText(strings[1] + " " + (menuSel + 1), 0, 64, y, 1, 1, 26, true, 0);
                }
                setSoftKeys(strings[17], strings[22]);
                if(isKeyTapped(0x60000))
                {
                    // With saveDirty set, applySaveRecord reloads the stored counters. Otherwise
                    // the defaults set on screen 21 stay.
                    stage = menuSel;
                    if(saveDirty)
                        applySaveRecord(false);
                    changeScreen(9);
                    prevScreen = 8;
                } else
                if(isKeyTapped(65536))
                {
                    menuSel = 0;
                    changeScreen(21);
                }
                break;

            // Runs one loadLevel step per paint, shows a tip string chosen at random every 30
            // frames and a bar frame from progress. At 100 it releases the spare element, starts
            // the stage sound and moves to the intro screen.
            case 9:
                loadLevel(stage);
                graphics.drawImage(backBuffer, 0, 0, 20);
                if(stateFrames % 30 == 1)
                    textScroll = randomInRange(0, 6);
                drawWrappedText(strings[68 + textScroll], 0, 64, 50, 1, 10, 22, false, 0);
                // Bar frame is 1 + (progress - 1) / 10, so progress 45 shows frame 5.
                elements[loadingBarElement].draw(0, 1 + (loadProgress - 1) / 10, 15, 140, false);
                if(loadProgress >= 100)
                {
                    loadProgress = 0;
                    elements[loadedGroup] = null;
                    elementImages[loadedGroup] = null;
                    clearKeyState();
                    playSound(4 + (stage >> 2));
                    changeScreen(30);
                }
                setSoftKeys(strings[21], strings[21]);
                break;

            // Pages the stage's intro text every 35 frames. A right-soft tap, or running out of
            // pages after frame 35, rewinds the stage to its start and enters play.
            case 30:
                if(stateFrames % 35 == 1)
                {
                    textScroll = textOffset;
                    if(stateFrames <= 1 || textScroll != 0)
                    {
                        graphics = backBufferGraphics;
                        fillScreen(graphics, 0, 0, 142);
                        drawWrappedText(labels[introLabels[stage * 2]], textScroll, 64, stage <= 0 ? 10 : 50, 1, 12, 22, false, 0);
                        graphics = g;
                        dirty = true;
                    }
                }
                if(dirty)
                {
                    graphics.drawImage(backBuffer, 0, 0, 20);
                    dirty = false;
                }
                setSoftKeys(strings[21], strings[15]);
                if(isKeyTapped(131072) || (stateFrames > 35) && (textScroll == 0))
                {
                    resetToInitial();
                    restoreSnapshot();
                    resetHudRedraw();
                    changeScreen(10);
                }
                break;

            // Level play. Taps are sampled before updateSprites, and sceneRunning reflects the
            // group state before this frame's update, so a scene that ends this frame still blocks
            // the pause key.
            case 10:
                boolean rightSoftTapped = isKeyTapped(131072);
                boolean fireTapped = isKeyTapped(262144);
                boolean sceneRunning = activeGroup >= 0;
                updateSprites();
                // The level is drawn shifted down by scrollOffset, and the translation is undone
                // before the HUD is drawn.
                g.translate(0, scrollOffset);
                renderSprites(g);
                g.translate(0, -scrollOffset);
                if(resetPending && message == null)
                {
                    resetPending = false;
                    hudRedraw = 0x1111;
                }
                drawHudPanels();
                if(cinematic)
                    drawFade();
                if(message != null)
                    drawMessage(message);
                // During a scene in which the player's stat 18 is 0, right soft or fire skips to
                // its end through pumpGroup.
                if(player != null)
                {
                    boolean plainScene = player.getStat(18) != 0;
                    if(!plainScene && sceneRunning)
                    {
                        setSoftKeys(strings[21], strings[15]);
                        messageActive = true;
                        if(rightSoftTapped || fireTapped)
                        {
                            pumpGroup();
                            messageActive = false;
                        }
                    }
                }
                if(messageActive)
                {
                    if(activeStep <= 0)
                    {
                        setSoftKeys(strings[21], strings[19]);
                        messageActive = false;
                    }
                } else
                {
                    setSoftKeys(strings[21], strings[19]);
                }
                if(rightSoftTapped && !sceneRunning)
                {
                    changeScreen(11);
                    break;
                }
                // Scores the finished stage: fixed values on stages 3 and 7, the weighted counters
                // otherwise. Chapter counters are copied only when progress is being saved.
                if(scoreReady)
                {
                    scoreReady = false;
                    if(stage == 3)
                        levelScore = 5000;
                    else
                    if(stage == 7)
                        levelScore = 10000;
                    else
                        levelScore = Actor.tensCount * 10 + Actor.thousandCount * 1000 + Actor.twoThousandCount * 2000;
                    if(saveDirty && !debugMode)
                    {
                        chapterGems = Actor.gems;
                        chapterTries = Actor.tries;
                        chapterMaxHearts = Actor.maxHearts;
                    }
                    // advanceStage runs after the level is unloaded. It saves this score at the
                    // slot of the stage just finished.
                    unloadLevel();
                    changeScreen(19);
                    advanceStage();
                }
                break;

            // After a stage: with progress saved, 0x60000 loads the next stage, or goes to screen
            // 51 after the eighth. Left soft returns to the menu.
            case 19:
                boolean chapterDone = stage >= 8;
                if(stateFrames == 1)
                {
                    graphics = backBufferGraphics;
                    drawStats();
                    graphics = g;
                }
                g.drawImage(backBuffer, 0, 0, 0);
                setSoftKeys(strings[(chapterDone) && saveDirty ? 21 : 17], strings[(!saveDirty) && (!chapterDone) ? 21 : 18]);
                if(isKeyTapped(0x60000))
                {
                    if(chapterDone)
                    {
                        changeScreen(51);
                        break;
                    }
                    if(saveDirty)
                    {
                        applySaveRecord(false);
                        changeScreen(9);
                    }
                } else
                if(isKeyTapped(65536))
                    changeScreen(7);
                break;

            // Pause: redraws the frozen level with the selected item whenever the cursor moves or
            // the screen is dirty.
            case 11:
                boolean soundBeforePause = soundEnabled;
                if(moveMenuCursor(menuPause.length) || dirty)
                {
                    g.translate(0, scrollOffset);
                    renderSprites(g);
                    g.translate(0, -scrollOffset);
                    drawHudPanels();
                    if(cinematic)
                        drawFade();
                    drawSelectedItem(menuPause);
                    dirty = false;
                }
                setSoftKeys(strings[21], strings[22]);
                handleMenuAction(menuPause[menuSel]);
                if(soundBeforePause != soundEnabled)
                    dirty = true;
                prevScreen = 11;
                break;

            // Restart flow. While confirmRestart is set, the frozen level is shown with a
            // question. Right soft clears the flag, so the next paint falls through to the
            // restart; left soft returns to pause. Without the flag, the stage restarts from its
            // beginning at once.
            case 12:
                if(confirmRestart)
                {
                    g.translate(0, scrollOffset);
                    renderSprites(g);
                    g.translate(0, -scrollOffset);
                    drawHudPanels();
                    drawFade();
                    drawWrappedText(strings[20], 0, 64, 131, 1, 1, 28, false, 1);
                    setSoftKeys(strings[13], strings[12]);
                    if(isKeyTapped(131072))
                    {
                        confirmRestart = false;
                        break;
                    }
                    if(isKeyTapped(65536))
                    {
                        confirmRestart = false;
                        changeScreen(11);
                    }
                    break;
                }
                resetToInitial();
                restoreSnapshot();
                resetHudRedraw();
                clearKeyState();
                playSound(4 + (stage >> 2));
                changeScreen(10);
                break;

            // Pages strings[87], which holds the version inserted by loadVersionString, turning a
            // page every 35 frames.
            case 6:
                if(stateFrames % 35 == 1)
                {
                    textScroll = textOffset;
                    graphics = backBufferGraphics;
                    fillScreen(graphics, 0, 0, 142);
                    drawWrappedText(strings[87], textScroll, 64, 16, 1, 10, 26, true, 1);
                    graphics = g;
                    dirty = true;
                }
                if(dirty)
                {
                    dirty = false;
                    g.drawImage(backBuffer, 0, 0, 20);
                }
                setSoftKeys(strings[17], strings[21]);
                // 0x50000 accepts left soft or any key mapped to 262144.
                if(isKeyTapped(0x50000))
                    changeScreen(7);
                break;

            // Exit confirmation, drawn over a plain screen or over the frozen level depending on
            // prevScreen. Right soft starts the two-step exit in exitGame.
            case 3:
                if(dirty)
                {
                    if(prevScreen == 7)
                    {
                        fillScreen(g, 0, 0, 142);
                        drawWrappedText(strings[4], 0, 64, 71, 1, 2, 26, false, 1);
                    } else
                    {
                        g.translate(0, scrollOffset);
                        renderSprites(g);
                        g.translate(0, -scrollOffset);
                        drawHudPanels();
                        drawFade();
                        drawWrappedText(strings[4], 0, 64, 131, 1, 1, 26, false, 1);
                    }
                    dirty = false;
                }
                setSoftKeys(strings[13], strings[12]);

                if(isKeyTapped(131072))
                {
                    exitGame();
                    break;
                }
                if(isKeyTapped(65536))
                {
                    menuSel = 0;
                    changeScreen(prevScreen);
                }
                break;

            // A right-soft tap sets stateFrames to 0, so the next paint, at frame 1, moves
            // textScroll to the next page.
            case 22:
                if(stateFrames == 1)
                {
                    textScroll = textOffset;
                    dirty = true;
                }
                if(dirty)
                {
                    dirty = false;
                    fillScreen(g, 0, 0, 142);
                    drawWrappedText(strings[66], textScroll, 64, 21, 1, 10, 26, true, 1);
                }
                setSoftKeys(strings[17], strings[18]);
                if(isKeyTapped(65536))
                    changeScreen(prevScreen);
                else
                if(isKeyTapped(131072))
                    stateFrames = 0;
                break;

            // Retry screen. Right soft returns to the checkpoint, or to the stage start when no
            // tries are left. Left soft unloads the level and goes to the menu.
            case 24:
                fillScreen(g, 0, 0, 142);
                if(Actor.tries <= 0)
                    drawWrappedText(strings[76], 0, 64, 56, 1, 20, 20, false, 1);
                drawWrappedText(strings[Actor.tries > 0 ? 20 : 77], 0, 64, 71, 1, 20, 20, false, 1);
                setSoftKeys(strings[13], strings[12]);
                if(isKeyTapped(131072))
                {
                    if(Actor.tries <= 0)
                        resetToInitial();
                    restoreSnapshot();
                    clearKeyState();
                    resetHudRedraw();
                    changeScreen(10);
                } else
                if(isKeyTapped(65536))
                {
                    unloadLevel();
                    changeScreen(7);
                }
                break;

            case 51:
                if(dirty)
                {
                    dirty = false;
                    clearScreen();
                    drawWrappedText(strings[81], 0, 64, 35, 1, 10, 26, false, 0);
                }
                setSoftKeys(strings[21], strings[18]);
                if(isKeyTapped(0x60000))
                    changeScreen(29);
                break;

            case 29:
                if(dirty)
                {
                    dirty = false;
                    clearScreen();
                    drawWrappedText(strings[27], 0, 64, 50, 1, 10, 26, false, 0);
                }
                setSoftKeys(strings[21], strings[18]);
                if(isKeyTapped(0x60000))
                {
                    // menuCountdown -1, set when advanceStage unlocked a chapter, shows screen 60
                    // first.
                    if(menuCountdown < 0)
                    {
                        changeScreen(60);
                        playSound(3);
                    } else
                    {
                        changeScreen(6);
                    }
                }
                break;

            case 60:
                if(stateFrames == 1)
                {
                    graphics = backBufferGraphics;
                    clearScreen();
                    drawWrappedText(strings[28], 0, 64, 30, 1, 10, 26, false, 2);
                    drawWrappedText(strings[30], 0, 64, 50, 1, 10, 26, false, 0);
                    drawWrappedText(strings[29], 0, 64, 80, 1, 10, 26, false, 0);
                    graphics = g;
                }
                g.drawImage(backBuffer, 0, 0, 0);
                setSoftKeys(strings[21], strings[18]);
                if(isKeyTapped(0x60000))
                    changeScreen(6);
                break;

            case 61:
                if(stateFrames == 1)
                {
                    graphics = backBufferGraphics;
                    fillScreen(graphics, 0, 0, 142);
                    drawWrappedText(strings[79], 0, 64, 47, 1, 10, 26, true, 1);
                    graphics = g;
                }
                g.drawImage(backBuffer, 0, 0, 0);
                setSoftKeys(strings[13], strings[12]);
                if(isKeyTapped(131072))
                {
                    clearSaveData();
                    changeScreen(7);
                    menuSel = 0;
                    savedMenuIdx = -1;
                    break;
                }
                if(isKeyTapped(65536))
                    changeScreen(7);
                break;

            // Right soft cycles chapter through 0, 1 and 2 and redraws the table.
            case 50:
                if(dirty)
                {
                    graphics = backBufferGraphics;
                    drawHighScores();
                    graphics = g;
                    dirty = false;
                }
                g.drawImage(backBuffer, 0, 0, 20);
                setSoftKeys(strings[17], strings[18]);
                if(isKeyTapped(65536))
                    changeScreen(7);
                else
                if(isKeyTapped(131072))
                {
                    chapter = (chapter + 1) % 3;
                    dirty = true;
                }
                break;

            // Quit-level confirmation. Right soft unloads and returns to the menu, left soft goes
            // back to pause.
            case 28:
                if(isKeyTapped(131072))
                {
                    dirty = true;
                    unloadLevel();
                    changeScreen(7);
                    break;
                }
                if(isKeyTapped(65536))
                {
                    changeScreen(11);
                    break;
                }
                if(dirty)
                {
                    g.translate(0, scrollOffset);
                    renderSprites(g);
                    g.translate(0, -scrollOffset);
                    drawHudPanels();
                    drawFade();
                    drawWrappedText(strings[6], 0, 64, 131, 1, 1, 27, false, 1);
                    dirty = false;
                }

                setSoftKeys(strings[13], strings[12]);
                break;

            default:
                break;
            }

        }
        catch(Exception exception) { }
        painting = false;
    }

    /**
     * Vertical gradient over the 142 rows, each channel interpolated from the top colour to the
     * bottom one. For example, row 71 has red 52 + 157 * 71 / 142 = 130.
     */
    private static void clearScreen()
    {
        graphics.setClip(0, 0, 128, 142);
        for(int i = 0; i < 142; i++)
        {
            graphics.setColor(52 + (209 - 52) * i / 142, 171 + (249 - 171) * i / 142, 204 + (251 - 204) * i / 142);
            graphics.drawRect(0, i, 128, 1);
        }

    }

    /**
     * Opens /t, skips to the table's data, reads a count and that many UTF strings, then closes
     * the stream.
     */
    private static String[] loadStrings(int table)
        throws Exception
    {
        setInputStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
        readOffsets();
        skipBytes(loadOffsets[table]);
        short count = readShort();
        String list[] = new String[count];
        for(int j = 0; j < count; j++)
            list[j] = inputStream.readUTF();

        setInputStream(null);
        return list;
    }

    /**
     * Inserts the MIDlet-Version property into strings[87], right after the bar that follows one
     * of two markers. The bar is kept on both sides, so the version becomes its own line when the
     * text is split at bars.
     */
    private static void loadVersionString()
        throws Exception
    {
        System.gc();
        strings = loadStrings(0);
        System.gc();
        String version = midlet.getAppProperty("MIDlet-Version");
        String about = strings[87];
        int i = about.indexOf("|VERS");
        if(i < 0)
            i = about.indexOf("|\u041d\u041e\u041c\u0415");
        int j = about.indexOf('|', i + 1);
        about = new StringBuffer().append(about.substring(0, j + 1)).append(version).append(about.substring(j)).toString();
        strings[87] = about;
        System.gc();
    }

    /**
     * Loads shared resources one step per call, chosen by loadProgress, and returns the new value.
     * Exceptions are swallowed, so a failed step repeats on the next call. The steps read the
     * save, the type and stage tables from /c, the fonts, the images in /ia and the HudElements in
     * /aa.
     */
    private static int loadGlobal()
    {
        try
        {
            if(loadProgress < 5)
            {
                loadProgress++;
            } else
            if(loadProgress < 7)
            {
                applySaveRecord(true);
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
                byte typeCount = readByte();
                for(int i = 0; i < 5; i++)
                {
                    typeBytes[i] = new byte[typeCount];
                    readBytes(typeBytes[i]);
                }

                typeInts = new int[typeCount];
                for(int i = 0; i < typeCount; i++)
                    typeInts[i] = readInt();

                elementCount = readByte();
                firstStageElement = readByte();
                firstStageImage = readByte();
                tileImageCount = readByte();
                stageCount = readByte();
                stageMaps = new byte[stageCount];
                entryFlags = new byte[stageCount];
                stageElementMask = new long[stageCount];
                stageImageMask = new long[stageCount];
                entryMaskC = new long[stageCount];
                readBytes(stageMaps);
                readBytes(entryFlags);
                for(int i = 0; i < stageCount; i++)
                    stageElementMask[i] = readLong();

                for(int i = 0; i < stageCount; i++)
                    stageImageMask[i] = readLong();

                for(int i = 0; i < stageCount; i++)
                    entryMaskC[i] = readLong();

                for(int i = 0; i < 33; i++)
                    sinTable[i] = readShort();

                for(int i = 0; i < 65; i++)
                    curveA[i] = readShort();

                for(int i = 0; i < 65; i++)
                    curveB[i] = readShort();

                setInputStream(null);
                loadProgress = 7;
            } else
            if(loadProgress < 8)
            {
                loadProgress = 8;
            } else
            if(loadProgress < 9)
            {
                fontImages = new Image[3];
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/font.bin")));
                skipBytes(4L);
                byte data[] = new byte[readInt()];
                readBytes(data);
                // The three fonts are palette variants of one packed image.
                for(int i = 0; i < 3; i++)
                    fontImages[i] = loadPaletteImage(data, 0, i);

                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/font.anim")));
                skipBytes(2L);
                fontMetrics = new byte[readShort() * 4];
                readBytes(fontMetrics);
                // loadedGroup is the spare entry past the last element.
                loadedGroup = elementCount;
                hudElement = typeValue(5, 1);
                statsElement = typeValue(3, 1);
                elements = new HudElement[elementCount + 1];
                elementImages = new Image[elementCount + 1][];
                tileImages = new Image[tileImageCount][];
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
                readOffsets();
                loadProgress = 9;
            } else
            if(loadProgress < 60)
            {
                // Example: at progress 9 with 10 images, the first image adds 51 / 10 = 5. The
                // last one always adds whatever remains to reach 60.
                loadSpriteImage(loadIndex, loadIndex);
                // The items left count the current one, so the divisor never reaches 0 inside
                // the range.
                loadProgress += (60 - loadProgress) / (loadTotal - loadIndex++);
            } else
            if(loadProgress < 61)
            {
                setInputStream(null);
                loadProgress = 61;
            } else
            if(loadProgress < 62)
            {
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
                readOffsets();
                loadProgress = 62;
            } else
            if(loadProgress < 98)
            {
                elements[loadIndex] = new HudElement();
                elements[loadIndex].load();
                loadProgress += (98 - loadProgress) / (loadTotal - loadIndex++);
            } else
            if(loadProgress < 100)
            {
                setInputStream(null);
                loadIndex = 0;
                loadingBarElement = typeValue(16, 1);
                loadProgress = 100;
            }
            System.gc();
        }
        catch(Exception exception) { }
        return loadProgress;
    }

    /**
     * Loads a level in steps, like loadGlobal. Sprite and HudElement resources are loaded only
     * where the stage's stageImageMask or stageElementMask bit is set. Skipped entries are passed
     * over with skipBytes measured from loadOffset.
     */
    private static int loadLevel(int stageIndex)
    {
        try
        {
          if(loadProgress < 1)
          {
            loadProgress = 1;
          } else
          if(loadProgress < 2)
          {
              unloadLevel();
              setInputStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
              readOffsets();
              loadProgress = 2;
              // When no elements are stage-specific, the image and element steps are skipped and
              // loading goes straight to the map.
              if(firstStageElement == elementCount)
                  loadProgress = 33;
          } else
          if(loadProgress < 20)
          {
              int gfx = loadIndex + firstStageImage;
              if((stageImageMask[stage] & 1L << gfx) != 0L)
              {
                  // Example: with offsets 0, 300 and 700, entry 0 skipped and entry 1 wanted, 300
                  // bytes are skipped, the entry is read and loadOffset becomes 700.
                  skipBytes(loadOffsets[loadIndex] - loadOffset);
                  loadSpriteImage(gfx, loadIndex);
                  loadOffset = loadOffsets[loadIndex + 1];
              }
              loadProgress += (20 - loadProgress) / (loadTotal - loadIndex++);
          } else
          if(loadProgress < 21)
          {
            setInputStream(null);
            loadProgress = 21;
          } else
          if(loadProgress < 22)
          {
            setInputStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
            readOffsets();
            loadProgress = 22;
          } else
          if(loadProgress < 32)
          {
            int element = loadIndex + firstStageElement;
            if((stageElementMask[stage] & 1L << element) != 0L)
            {
                skipBytes(loadOffsets[loadIndex] - loadOffset);
                elements[element] = new HudElement();
                elements[element].load();
                loadOffset = loadOffsets[loadIndex + 1];
            }
            loadProgress += (32 - loadProgress) / (loadTotal - loadIndex++);
          } else
          if(loadProgress < 33)
          {
            setInputStream(null);
            loadProgress = 33;
          } else
          if(loadProgress < 34)
          {
            // The map stream stays open across the next two steps, which read the layer count and
            // layers from it.
            setInputStream(new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/m").append(stageMaps[stageIndex]).toString())));
            loadProgress = 34;
          } else
          if(loadProgress < 35)
          {
            tileSetCount = readByte();
            tileSetIds = new int[tileSetCount];
            tileSetW = new int[tileSetCount];
            tileSetH = new int[tileSetCount];
            tileSetData = new byte[tileSetCount][];
            tileSetPixelW = new int[tileSetCount];
            tileSetPixelH = new int[tileSetCount];
            tileSetCols = new int[tileSetCount];
            loadProgress = 35;
            loadIndex = 0;
          } else
          if(loadProgress < 40)
          {
            // Each layer record holds a tileset id, width and height in tiles, then one byte per
            // cell.
            int layer = loadIndex;
            tileSetIds[layer] = readByte();
            tileSetW[layer] = readShort();
            tileSetH[layer] = readShort();
            tileSetPixelW[layer] = tileSetW[layer] * 8;
            tileSetPixelH[layer] = tileSetH[layer] * 8;
            int size = tileSetW[layer] * tileSetH[layer];
            tileSetData[layer] = new byte[size];
            readBytes(tileSetData[layer]);
            loadProgress += (40 - loadProgress) / (tileSetCount - loadIndex++);
          } else
          if(loadProgress < 41)
          {
            setInputStream(null);
            loadProgress = 41;
          } else
          if(loadProgress < 42)
          {
            loadIndex = 0;
            loadProgress = 42;
          } else
          if(loadProgress < 61)
          {
              int layer = loadIndex;
              // Layer 2 gets no tile images, matching drawTileRange, which never draws that layer.
              if(layer != 2)
              {            
                int tileset = tileSetIds[layer];
                // A tileset image is decoded only the first time a layer needs it.
                if(tileImages[tileset] == null)
                {
                    setInputStream(new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/l").append(tileset).toString())));
                    readByte();
                    skipBytes(4L);
                    byte data[] = new byte[readInt()];
                    readBytes(data);
                    setInputStream(null);
                    tileImages[tileset] = new Image[2];
                    // Tileset 0 takes palette 2 on stage 5 and palette 1 on other stages past 2.
                    // The normal and mirrored copies use the same palette.
                    if(stage == 5 && tileset == 0)
                    {
                        tileImages[tileset][0] = loadPaletteImage(data, 0, 2);
                        tileImages[tileset][1] = loadMirroredPalette(data, 0, 2);
                    } else
                    if(stage > 2 && tileset == 0)
                    {
                        tileImages[tileset][0] = loadPaletteImage(data, 0, 1);
                        tileImages[tileset][1] = loadMirroredPalette(data, 0, 1);
                    } else
                    {
                        tileImages[tileset][0] = loadPlainImage(data, 0);
                        tileImages[tileset][1] = loadMirroredImage(data, 0);
                    }
                    // Tile columns of the sheet, used by drawTileRange to turn a tile index into
                    // sheet coordinates.
                    tileSetCols[layer] = tileImages[tileset][0].getWidth() / 8;
                }
              }
              loadProgress += (61 - loadProgress) / (tileSetCount - loadIndex++);
          } else
          if(loadProgress < 65)
          {
            loadIndex = 0;
            loadProgress = 65;
          } else
          if(loadProgress < 66)
          {
            loadProgress = 66;
          } else
          if(loadProgress < 67)
          {
            setInputStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
            readOffsets();
            // /s holds one entry per stage. After two ignored shorts come the labels table index,
            // the sprite count and the sprite data.
            skipBytes(loadOffsets[stageIndex]);
            loadProgress = 67;
          } else
          if(loadProgress < 73)
          {
            readShort();
            readShort();
            stringTableIndex = readByte();
            spriteCount = readShort();
            int length = readInt();
            spriteData = new byte[length];
            readBytes(spriteData);
            loadProgress = 73;
          } else
          if(loadProgress < 80)
          {
            // Group format: a count, then per group a step total and member count, then per member
            // a sprite handle and 8 bytes per step.
            groupCount = readByte();
            groupTicks = new short[groupCount];
            groupMemberCounts = new byte[groupCount];
            groupMembers = new short[groupCount][];
            groupSteps = new byte[groupCount][][];
            for(int group = 0; group < groupCount; group++)
            {
                groupTicks[group] = readShort();
                byte members = readByte();
                groupMemberCounts[group] = members;
                groupMembers[group] = new short[members];
                groupSteps[group] = new byte[members][];
                for(int member = 0; member < members; member++)
                {
                    groupMembers[group][member] = readShort();
                    byte steps = readByte();
                    groupSteps[group][member] = new byte[steps * 8];
                    readBytes(groupSteps[group][member]);
                }

            }

            loadProgress = 80;
          } else
          if(loadProgress < 81)
          {
            setInputStream(null);
            loadProgress = 81;
          } else
          if(loadProgress < 85)
          {
            // A negative index means the stage has no labels table.
            if(stringTableIndex >= 0)
                labels = loadStrings(stringTableIndex);
            loadProgress = 85;
          } else
          if(loadProgress < 88)
          {
            // Each sprite record is 18 bytes plus two bytes per entry, with the count taken from
            // typeValue(type, 0). The offsets are shorts, so spriteData must stay under 32 KB.
            int length = spriteData.length;
            // initialSave keeps the data as loaded for full restarts. saveBackup is filled by
            // checkpoints.
            saveBackup = new byte[length];
            initialSave = new byte[length];
            System.arraycopy(spriteData, 0, initialSave, 0, length);
            spriteOffsets = new short[spriteCount];
            spriteSlot = new short[spriteCount];
            spriteMask = new long[spriteCount];
            int sprite = 0;
            short offset = 0;
            for(; sprite < spriteCount; sprite++)
            {
                spriteOffsets[sprite] = offset;
                int flags = spriteData[offset] << 8 | spriteData[offset + 1] & 0xff;
                // The type from the record's first two bytes picks the entry count. Example: a
                // type whose row 0 value is 3 gives a 24-byte record, so the next sprite starts 24
                // bytes later.
                int size = typeValue(flags, 0);
                offset += 18 + size + size;
            }

            loadProgress = 88;
          } else
          if(loadProgress < 100)
            loadProgress = 100;
          System.gc();
        }
        catch(Exception exception) { }

        return loadProgress;
    }

    /**
     * Releases everything stage-specific: sprite and group data, scene state, labels, stage
     * elements and images from their first stage index up, the map arrays and all tileset images.
     */
    private static void unloadLevel()
    {
        spriteData = null;
        spriteOffsets = null;
        spriteSlot = null;
        spriteMask = null;
        saveBackup = null;
        initialSave = null;
        groupTicks = null;
        groupMemberCounts = null;
        groupMembers = null;
        groupSteps = null;
        activeGroup = -1;
        activeStep = -1;
        triggerSprite = -1;
        cinematic = false;
        labels = null;
        message = null;
        for(int i = elementCount - 1; i >= firstStageElement; i--)
            elements[i] = null;

        for(int i = elementCount - 1; i >= firstStageImage; i--)
            if(elementImages[i] != null)
            {
                for(int n = elementImages[i].length - 1; n >= 0; n--)
                    elementImages[i][n] = null;

                elementImages[i] = null;
            }

        releaseLevelData();
        for(int i = tileImageCount - 1; i >= 0; i--)
            if(tileImages[i] != null)
            {
                tileImages[i][0] = null;
                tileImages[i][1] = null;
                tileImages[i] = null;
            }

        System.gc();
    }

    /**
     * Reads one image entry. A leading 0 marks a packed image, rebuilt as a normal and a mirrored
     * copy. Any other value means raw PNG bytes filling the rest of the entry, loaded as one copy.
     */
    private static void loadSpriteImage(int target, int index)
        throws Exception
    {
        boolean packed = readByte() == 0;
        if(packed)
        {
            skipBytes(4L);
            byte data[] = new byte[readInt()];
            readBytes(data);
            elementImages[target] = new Image[2];
            elementImages[target][0] = loadPlainImage(data, 0);
            elementImages[target][1] = loadMirroredImage(data, 0);
        } else
        {
            // The entry length minus the marker byte already read.
            byte png[] = new byte[loadOffsets[index + 1] - loadOffsets[index] - 1];
            readBytes(png);
            elementImages[target] = new Image[1];
            elementImages[target][0] = Image.createImage(png, 0, png.length);
        }
    }

    // Draws the black letterbox bars that close in while fading
    private static void drawFade()
    {
        boolean barsClosed = false;
        boolean showEnd = false;
        if(fadeDir == 1)
        {
            fadeStep--;
            if(fadeStep < 0)
            {
                fadeStep = 0;
                fadeDir = 0;
            }
            fadeMessage = false;
        } else
        if(fadeDir == -1)
        {
            // Closing adds 2 per frame. Past 8 the bars are shut, and past 32 (17 frames from 0)
            // the end text shows if fadeMessage is set.
            fadeStep += 2;
            if(fadeStep > 8)
                barsClosed = true;
            if(fadeStep > 32)
                showEnd = true;
        } else
        {
            fadeStep = 0;
            fadeMessage = false;
        }
        // Example: step 4 gives a 45-pixel top bar and a 43-pixel bottom bar. At step 8 both are
        // 72 pixels and meet across the 142 rows.
        int step = fadeStep > 8 ? 8 : fadeStep;
        int top = 18 + step * 54 / 8;
        int bottom = 14 + step * 58 / 8;
        graphics.setClip(0, 0, 128, 142);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, top);
        graphics.fillRect(0, 142 - bottom, 128, bottom);
        // While the bars are not fully closed, two grey lines edge each bar.
        if(step != 8)
        {
            graphics.setColor(0x414141);
            graphics.drawLine(0, top, 128, top);
            graphics.drawLine(0, 142 - bottom - 1, 128, 142 - bottom - 1);
            graphics.setColor(0x6a6a6a);
            graphics.drawLine(0, top + 1, 128, top + 1);
            graphics.drawLine(0, 142 - bottom - 2, 128, 142 - bottom - 2);
        }
        if(fadeMessage && barsClosed && showEnd)
            drawWrappedText(strings[27], 0, 64, 71, 1, 1, 26, false, 0);
    }

    private static void fillScreen(Graphics g, int color, int y, int height)
    {
        g.setClip(0, y, 128, height);
        g.setColor(color);
        g.fillRect(0, y, 128, height);
    }

}
