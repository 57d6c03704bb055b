/*
 * Plays three scenes of one shared game in name order, and each test starts where the previous one
 * left the hero and the level. The helpers read game fields through Host: slotOf maps a sprite
 * index to its actor through spriteSlot, and x converts posX to pixels. Test a plays a cinematic
 * scene through while right is held. Test b goes through the pause menu and then skips the scene
 * with fire. Test c checks that a message shows while play goes on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level's scenes, on one game of the first chapter's first level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest
{

    /**
     * Sprite indexes of the scene's trigger and of its character, passed to slotOf and
     * recordFlags.
     */
    static final int TRIGGER = 1, NPC = 2;

    @BeforeClass
    public static void startGame() throws Exception
    {
        Host.startOnFirstLevel();
    }

    static Object slotOf(int sprite) throws Exception
    {
        short slot = ((short[])Host.get("GameCanvas", "spriteSlot"))[sprite];
        // A negative slot means the sprite has no actor, so the result is null rather than an
        // array lookup.
        return slot < 0 ? null : ((Object[])Host.get("GameCanvas", "slots"))[slot];
    }

    static int x(Object actor) throws Exception
    {
        // posX keeps 8 fractional bits, so shifting right by 8 gives whole pixels; for example,
        // 19456 >> 8 = 76.
        return ((Integer)Host.member(actor, "posX")).intValue() >> 8;
    }

    static String label(int i) throws Exception
    {
        return ((String[])Host.get("GameCanvas", "labels"))[i];
    }

    /** Walks right until the scene starts, holding the key no longer. */
    static void walkIntoTheScene() throws Exception
    {
        Host.display().keyPressed(Host.RIGHT);
        Host.waitUntil("cinematic", Boolean.TRUE);
        Host.display().keyReleased(Host.RIGHT);
        Thread.sleep(240);
    }

    static void assertGoneForGood() throws Exception
    {
        assertEquals(-1, Host.getInt("activeGroup"));
        assertFalse(Host.getBoolean("cinematic"));
        assertNull(slotOf(TRIGGER));
        // Only bit 2 of the trigger's record flags is checked; the mask keeps the other bits out
        // of the comparison.
        assertEquals(2, HazardTest.recordFlags(TRIGGER) & 2);
    }

    @Test
    public void a_cinematicSceneWalksTalksAndEnds() throws Exception
    {
        walkIntoTheScene();
        assertSame("the camera watches the trigger", slotOf(TRIGGER), Host.get("GameCanvas", "player"));
        int heroX = Host.heroX();
        List<Object> said = new ArrayList<Object>();
        int camX = 0;
        // While a group is active, the loop gathers each distinct message in the order it appears
        // and the largest camera x. It also keeps pressing right, so an unchanged hero x
        // afterwards shows that the keys were ignored.
        while(Host.getInt("activeGroup") >= 0)
        {
            Object message = Host.get("GameCanvas", "message");
            if(message != null && !said.contains(message))
                said.add(message);
            camX = Math.max(camX, Host.getInt("camX"));
            Host.display().keyPressed(Host.RIGHT);
            Thread.sleep(40);
        }
        Host.display().keyReleased(Host.RIGHT);
        assertEquals("the keys do nothing in a cinematic scene", heroX, Host.heroX());
        assertTrue("the camera goes to the scene", camX > 20);
        assertEquals(2, said.size());
        assertSame(label(0), said.get(0));
        assertSame(label(1), said.get(1));
        assertEquals("the character walked to its place", 76, x(slotOf(NPC)));
        assertNull(Host.get("GameCanvas", "message"));
        assertGoneForGood();
        // Walking back to 10 and then over 70 again checks that the scene does not restart.
        Host.walkTo(10);
        Host.walkTo(70);
        assertEquals("the trigger does not come back", -1, Host.getInt("activeGroup"));
    }

    @Test
    public void b_fireSkipsTheSceneToItsEnd() throws Exception
    {
        PlayTest.pauseMenu(2);
        Host.waitUntil("screenState", 12);
        Host.soft(true);
        Host.waitUntil("screenState", 10);
        walkIntoTheScene();
        // Skipping with fire must leave the same end state as playing the scene through: the
        // character stands at 76 and no message is shown.
        Host.press(Host.FIRE);
        assertGoneForGood();
        assertEquals(76, x(slotOf(NPC)));
        assertNull(Host.get("GameCanvas", "message"));
    }

    @Test
    public void c_messageShowsWhileTheHeroPlaysOn() throws Exception
    {
        Host.walkTo(294);
        Host.jumpRight();
        Host.display().keyPressed(Host.RIGHT);
        // Right stays held until label 2 shows. Holding it 500 ms longer must still move the hero.
        Host.waitUntil("message", label(2));
        int x = Host.heroX();
        Thread.sleep(500);
        Host.display().keyReleased(Host.RIGHT);
        assertTrue("the hero walks on", Host.heroX() > x);
        assertFalse(Host.getBoolean("cinematic"));
        assertEquals("the message is still shown", label(2), Host.get("GameCanvas", "message"));
        Host.waitUntil("activeGroup", -1);
        assertNull(Host.get("GameCanvas", "message"));
    }

}
