/*
 * Tests run in name order on one game started once, so each begins where the last left the hero
 * and its counters. The hero moves through pickups, the enemy met in test b, the checkpoint near x
 * 300 and the pit near x 330 until the tries run out. Counters are read from Actor statics and the
 * hero object, and a sprite's taken or used state from the flag bytes of its record in spriteData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pickups, the enemy, lost tries and the checkpoint, on one game of the first chapter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HazardTest
{

    /**
     * COIN10 and FLAG are sprite numbers; USED is the bit that test c expects on FLAG's record
     * once the hero has passed x 305.
     */
    static final int COIN10 = 3, FLAG = 10, USED = 0x10;

    @BeforeClass
    public static void startGame() throws Exception
    {
        Host.startOnFirstLevel();
    }

    static int actor(String name) throws Exception
    {
        return Host.getInt("Actor", name);
    }

    static int hearts() throws Exception
    {
        return ((Integer)Host.member(Host.hero(), "hearts")).intValue();
    }

    static int recordFlags(int sprite) throws Exception
    {
        // The flags start two bytes into the sprite's record and are read big-endian, so bytes
        // 0x12 and 0x34 give 0x1234.
        int i = ((short[])Host.get("GameCanvas", "spriteOffsets"))[sprite] + 2;
        byte data[] = (byte[])Host.get("GameCanvas", "spriteData");
        return (data[i] & 0xff) << 8 | data[i + 1] & 0xff;
    }

    static void loseTryInThePit() throws Exception
    {
        Host.walkTo(330);
        // walkTo returns as soon as play stops; state 24 then shows that the lost try has been
        // counted.
        Host.waitUntil("screenState", 24);
    }

    static void startAgain() throws Exception
    {
        // The right soft key answers yes to the question after a lost try, and play resumes in
        // state 10.
        Host.soft(true);
        Host.waitUntil("screenState", 10);
    }

    @Test
    public void a_eachPickupRaisesItsCountAndStaysTaken() throws Exception
    {
        Host.walkTo(202);
        assertEquals(1, actor("tensCount"));
        assertEquals(1, actor("thousandCount"));
        assertEquals(1, actor("twoThousandCount"));
        assertEquals(1, actor("gems"));
        assertEquals("a try more", 5, actor("tries"));
        Thread.sleep(300);
        int px[] = Host.screen();
        int heartPixels = 0;
        // Counts heart-coloured pixels in the top 20 rows of the 128-wide screen: 192 means three
        // hearts of 64 such pixels each.
        for(int i = 0; i < 128 * 20; i++)
            if((px[i] & 0xffffff) == 0xe0303a)
                heartPixels++;
        assertEquals("the HUD still shows three full hearts", 3 * 8 * 8, heartPixels);
        assertEquals(2, recordFlags(COIN10) & 2);
        // Going back left and returning checks that the coin is not loaded again: its count stays
        // 1 and its slot stays negative.
        Host.walkTo(60);
        Host.walkTo(120);
        assertEquals("the coin does not come back", 1, actor("tensCount"));
        assertTrue(((short[])Host.get("GameCanvas", "spriteSlot"))[COIN10] < 0);
    }

    @Test
    public void b_theEnemyTakesAHeartAndAHeartPickupGivesItBack() throws Exception
    {
        Host.walkTo(266);
        assertEquals(2, hearts());
        assertEquals(3, actor("maxHearts"));
        Host.walkTo(292);
        assertEquals(3, hearts());
    }

    @Test
    public void c_afterTheCheckpointALostTryStartsThere() throws Exception
    {
        Host.walkTo(305);
        assertEquals(USED, recordFlags(FLAG) & USED);
        loseTryInThePit();
        // The try is taken when it is lost, not at the restart.
        assertEquals(4, actor("tries"));
        startAgain();
        assertEquals("back at the checkpoint", 300, Host.heroX());
        assertEquals(3, hearts());
        assertEquals("one try fewer", 4, actor("tries"));
        assertEquals("the counters of the checkpoint", 1, actor("tensCount"));
        assertEquals(1, actor("gems"));
        assertEquals("taken pickups stay taken", 2, recordFlags(COIN10) & 2);
    }


    @Test
    public void d_atNoHeartsATryIsLost() throws Exception
    {
        Host.walkTo(250);
        Host.waitUntil("screenState", 24);
        assertEquals(0, hearts());
        assertEquals(3, actor("tries"));
        startAgain();
        assertEquals(3, hearts());
        assertEquals(300, Host.heroX());
    }

    @Test
    public void e_withNoTriesLeftYesRestartsTheLevelWithItsFirstCounts() throws Exception
    {
        // Tries is 3 here; two losses leave 1, and the loss after the loop leaves 0.
        for(int tries = 3; tries > 1; tries--)
        {
            loseTryInThePit();
            startAgain();
        }
        loseTryInThePit();
        assertEquals("game over", 0, actor("tries"));
        startAgain();
        assertEquals("the level's first tries", 4, actor("tries"));
        assertEquals(0, actor("tensCount"));
        assertEquals(0, actor("gems"));
        assertEquals("at the level's start", 16, Host.heroX());
        assertEquals("the pickups are back", 0, recordFlags(COIN10) & 2);
    }

    @Test
    public void f_noAfterALostTryReturnsToTheMenu() throws Exception
    {
        loseTryInThePit();
        // The left soft key answers no.
        Host.soft(false);
        Host.waitUntil("screenState", 7);
    }

}
