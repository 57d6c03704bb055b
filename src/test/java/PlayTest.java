/*
 * Tests run in name order on one game and carry its state: test a leaves play running for b and c,
 * and the save written when level 1 ends is then used by Continue, Level select and the last test.
 * Play is driven with Host's key presses and soft keys and checked through GameCanvas and Actor
 * statics, the save buffer, sprite slots and the pixels on screen. The last test writes the second
 * chapter's save bytes straight into the game's buffer to reach its last level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** Playing the levels, on one game started as the host starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{

    static File home;

    @BeforeClass
    public static void startGame() throws Exception
    {
        home = Host.newHome();
        Host.startToMenu(home);
    }

    static byte[] save() throws Exception
    {
        // The game's own saveBuffer array, so writing into it changes the save the game will use.
        return (byte[])Host.get("GameCanvas", "saveBuffer");
    }

    static int spriteSlot(int sprite) throws Exception
    {
        // A negative slot means the sprite is not loaded.
        return ((short[])Host.get("GameCanvas", "spriteSlot"))[sprite];
    }

    /** From play: the pause menu's item i, chosen. */
    static void pauseMenu(int i) throws Exception
    {
        // In play the right soft key opens the pause menu; when the pause menu is already up, as
        // after coming back to the game, nothing is pressed.
        if(Host.getInt("screenState") == 10)
            Host.soft(true);
        Host.waitUntil("screenState", 11);
        // Down is pressed until the cursor is on i, with no limit on presses.
        while(Host.getInt("menuSel") != i)
            Host.press(Host.DOWN);
        Host.press(Host.FIRE);
    }

    static void quitToMenu() throws Exception
    {
        pauseMenu(1);
        // Item 1 asks first (state 28), and right soft answers yes.
        Host.waitUntil("screenState", 28);
        Host.soft(true);
        Host.waitUntil("screenState", 7);
    }

    @Test
    public void a_newGameListsTwoChaptersLoadsAndShowsTheIntro() throws Exception
    {
        MenuTest.choose(33);
        Host.waitUntil("screenState", 21);
        // Down leaves the cursor on 0, the chapter that plays stage 0.
        Host.press(Host.DOWN);
        Host.waitUntil("menuSel", 0);
        Host.press(Host.FIRE);
        Host.waitUntil("screenState", 9);
        // During loading (state 9) textScroll holds the number of the tip shown, 0 to 6.
        int tip = Host.getInt("textScroll");
        assertTrue("a loading tip", tip >= 0 && tip <= 6);
        Host.waitUntil("screenState", 30);
        Host.soft(true);
        Host.waitUntil("screenState", 10);
        assertEquals(0, Host.getInt("stage"));
        assertEquals("easy gives four tries", 4, Host.getInt("Actor", "tries"));
    }

    @Test
    public void b_heroWalksAndJumpsOnTheCollisionLayerAndTheCameraFollows() throws Exception
    {
        int ground = Host.heroY();
        assertEquals("the hero stands on the ground", 128, ground + 14);
        // A second of left from the start at x 16 reaches the map's left edge, where x and camX
        // both stay 0.
        Host.hold(Host.LEFT, 1000);
        assertEquals("the map's side stops the hero", 0, Host.heroX());
        assertEquals(0, Host.getInt("camX"));
        Host.display().keyPressed(Host.UP);
        // At 400 ms the hero must be more than 8 above the ground; 1.5 s after release it is back
        // on the same y.
        Thread.sleep(400);
        assertTrue("the hero jumps", Host.heroY() < ground - 8);
        Host.display().keyReleased(Host.UP);
        Thread.sleep(1500);
        assertEquals("and lands on the ground again", ground, Host.heroY());
        assertTrue("the exit is not loaded yet", spriteSlot(12) < 0);
        Host.walkTo(200);
        // A second for the camera to settle: with the hero at 200, camX is 141, give or take 2.
        Thread.sleep(1000);
        int camX = Host.getInt("camX");
        assertEquals("the camera centres the hero", Host.heroX() + 5 - 64, camX, 2);
        assertTrue("the start's trigger is freed behind the camera", spriteSlot(1) < 0);
        assertEquals(3, Host.getInt("Actor", "maxHearts"));
    }

    @Test
    public void c_levelEndShowsStatsSavesAndNextLoadsTheNextLevel() throws Exception
    {
        Host.walkTo(294);
        Host.jumpRight();
        Host.walkTo(470);
        Host.walkTo(600);
        // The map is 512 wide and the screen 128, so camX stops at 383.
        assertEquals("the camera stops at the map's right side", 512 - 128 - 1, Host.getInt("camX"));
        Host.waitUntil("screenState", 19);
        int score = Host.getInt("levelScore");
        assertEquals(3010, score);
        byte save[] = save();
        assertEquals("chapter 0 reached level 2", 2, save[1]);
        // Bytes 5 and 6 hold level 1's score big-endian: 3010 is 0x0B then 0xC2.
        assertEquals("level 1's score", score, (save[5] & 0xff) << 8 | save[6] & 0xff);
        // Right soft goes on from the stats to the next level's intro (30), then into play.
        Host.soft(true);
        Host.waitUntil("screenState", 30);
        Host.soft(true);
        Host.waitUntil("screenState", 10);
        assertEquals(1, Host.getInt("stage"));
        quitToMenu();
        // Continue (string 34) plays the level the save reached, here stage 1.
        MenuTest.choose(34);
        Host.waitUntil("screenState", 21);
        Host.press(Host.UP);
        Host.playChosenLevel();
        assertEquals("continue starts at level 2", 1, Host.getInt("stage"));
        quitToMenu();
        MenuTest.choose(37);
        Host.waitUntil("screenState", 50);
        Host.soft(false);
        Host.waitUntil("screenState", 7);
    }

    /** Whether text of the one colour shows, and each pixel of the outline colour touches it. */
    static boolean outlined(int px[], int outline, int text)
    {
        boolean shown = false;
        for(int y = 0; y < 142; y++)
            for(int x = 0; x < 128; x++)
            {
                // near is true when the text colour is on this pixel or any of its eight
                // neighbours, clipped to the screen; at (0, 0) only the 2 x 2 corner is read.
                boolean near = false;
                for(int i = Math.max(y - 1, 0); i <= Math.min(y + 1, 141); i++)
                    for(int j = Math.max(x - 1, 0); j <= Math.min(x + 1, 127); j++)
                        near |= (px[i * 128 + j] & 0xffffff) == text;

                shown |= near;
                // One outline pixel with no text beside it fails the check at once.
                if((px[y * 128 + x] & 0xffffff) == outline && !near)
                    return false;
            }

        // With no text colour anywhere the check fails as well.
        return shown;
    }

    @Test
    public void d_levelSelectListsTheLevelsReachedAndPlaysTheChosenOne() throws Exception
    {
        MenuTest.choose(35);
        Host.waitUntil("screenState", 21);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitUntil("screenState", 8);
        // Only one level is listed, so down wraps the cursor back to 0.
        Host.press(Host.DOWN);
        assertEquals("one level is listed", 0, Host.getInt("menuSel"));
        assertTrue("the chosen label is outlined in white", outlined(Host.screen(), 0xffffff, 0xc04000));
        Host.playChosenLevel();
        assertEquals(0, Host.getInt("stage"));
        assertTrue(Host.hero() != null);
    }

    @Test
    public void e_pauseMenuAndComingBackAfterThreeSeconds() throws Exception
    {
        pauseMenu(0);
        Host.waitUntil("screenState", 10);
        Host.walkTo(30);
        pauseMenu(2);
        Host.waitUntil("screenState", 12);
        Host.soft(false);
        Host.waitUntil("screenState", 11);
        pauseMenu(2);
        Host.waitUntil("screenState", 12);
        Host.soft(true);
        Host.waitUntil("screenState", 10);
        // Yes on item 2's question restarts the level with the hero back at x 16.
        assertEquals("the level starts again", 16, Host.heroX());
        pauseMenu(3);
        Host.waitUntil("soundEnabled", Boolean.TRUE);
        // The cursor stays on item 3, so fire switches the sound back off.
        Host.press(Host.FIRE);
        Host.waitUntil("soundEnabled", Boolean.FALSE);
        pauseMenu(4);
        Host.waitUntil("screenState", 22);
        Host.soft(false);
        Host.waitUntil("screenState", 11);
        pauseMenu(5);
        Host.waitUntil("screenState", 3);
        Host.soft(false);
        Host.waitUntil("screenState", 11);
        pauseMenu(0);
        Host.waitUntil("screenState", 10);
        // Another Displayable is shown for 3.5 s; once the canvas is shown again the game waits on
        // the pause menu (11).
        Displayable canvas = Host.display().getCurrent();
        Host.display().setCurrent(new Form("away"));
        Thread.sleep(3500);
        Host.display().setCurrent(canvas);
        Host.waitUntil("screenState", 11);
        pauseMenu(1);
        Host.waitUntil("screenState", 28);
        // No on item 1's question returns to the pause menu, so quitToMenu starts from state 11.
        Host.soft(false);
        Host.waitUntil("screenState", 11);
        quitToMenu();
    }

    /**
     * The second chapter's save is set at level 8 with three tries and three hearts (as eight
     * levels played would leave it), then Continue plays it to the end.
     */
    @Test
    public void f_lastLevelOpensTheThirdChapterAndNewGameAsksBeforeOverwriting() throws Exception
    {
        // Level 8 in the save plays as stage 7, just as level 2 played as stage 1 in test c.
        save()[21] = 8;
        save()[22] = 3;
        save()[23] = 3;
        MenuTest.choose(34);
        Host.waitUntil("screenState", 21);
        Host.playChosenLevel();
        assertEquals(7, Host.getInt("stage"));
        Host.playToExit();
        // Each screen after the last level's end goes on with the right soft key, through states
        // 51, 29 and 60 to 6.
        Host.soft(true);
        Host.waitUntil("screenState", 51);
        Host.soft(true);
        Host.waitUntil("screenState", 29);
        Host.soft(true);
        Host.waitUntil("screenState", 60);
        Host.soft(true);
        Host.waitUntil("screenState", 6);
        Host.soft(false);
        Host.waitUntil("screenState", 7);
        assertEquals("three chapters are open", 3, save()[0]);
        MenuTest.choose(33);
        Host.waitUntil("screenState", 21);
        // With three chapters open the list has three items: two ups put the cursor on 2, and down
        // wraps it to 0.
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.waitUntil("menuSel", 2);
        Host.press(Host.DOWN);
        Host.waitUntil("menuSel", 0);
        Host.press(Host.FIRE);
        // The first chapter has a save, so a new game on it asks first (state 34); left soft
        // answers no.
        Host.waitUntil("screenState", 34);
        Host.soft(false);
        Host.waitUntil("screenState", 7);
        assertEquals("no keeps the first chapter's save", 2, save()[1]);
    }

}
