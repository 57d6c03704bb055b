/*
 * Tests run in name order on one game whose start is watched frame by frame: the opening text's
 * pages are counted and the sound question noted before the title and menu are passed. Items are
 * picked by the string they show, so choose works on either menu. Test f ends the game through
 * Exit, and test g starts it again on the same home folder to find the save kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's jobs, on one game started as the host starts it; each test ends on the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{

    static File home;
    static int pagesSeen;
    static boolean soundAsked;

    @BeforeClass
    public static void startGame() throws Exception
    {
        home = Host.newHome();
        Host.start(home);
        Host.waitFor(new Callable<Boolean>() {
            // The last textScroll seen; -1 so the first page counts.
            int page = -1;
            public Boolean call() throws Exception
            {
                int frames = Host.getInt("stateFrames");
                // While state 0 lasts, each change of textScroll between frames 70 and 175 is one
                // more page of the opening text.
                if(Host.getInt("screenState") == 0 && frames > 70 && frames < 175 && Host.getInt("textScroll") != page)
                {
                    page = Host.getInt("textScroll");
                    pagesSeen++;
                }
                return frames > 212;
            }
        });
        // State 0 still holding after frame 212 means the sound question is on screen.
        soundAsked = Host.getInt("screenState") == 0;
        Host.soft(true);
        Host.waitUntil("screenState", 15);
        Host.press('5');
        Host.waitUntil("screenState", 7);
    }

    /** Moves the cursor to the item showing string s of the menu on screen, then chooses it. */
    static void choose(int s) throws Exception
    {
        // The full menu is on screen when there is a save or debug mode is on, the short one
        // otherwise.
        int menu[] = (int[])Host.get("GameCanvas", Host.getBoolean("hasSaveData") || Host.getBoolean("debugMode") ? "menuFull" : "menuShort");
        int i = 0;
        // s must be on that menu; otherwise i runs past the end and the array index throws.
        while(menu[i] != s)
            i++;
        // The cursor wraps, so menu.length presses are enough to reach i; more means it does not
        // move.
        for(int n = 0; Host.getInt("menuSel") != i; n++)
        {
            assertTrue("the menu cursor moves", n < menu.length);
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
    }

    static void debugCode() throws Exception
    {
        // 7 7 7 9 on the menu switches debug mode on or off, as test d checks.
        Host.press('7');
        Host.press('7');
        Host.press('7');
        Host.press('9');
    }

    @Test
    public void a_startShowsTheTextThenAsksForSoundThenTitleAndMenu() throws Exception
    {
        assertTrue("the opening text is paged", pagesSeen >= 2);
        assertTrue(soundAsked);
        assertFalse("the answer given is no", Host.getBoolean("soundEnabled"));
        assertEquals(7, Host.getInt("screenState"));
        assertNotNull("the save record is created", Host.recordStore(home));
        assertFalse(Host.getBoolean("hasSaveData"));
    }

    @Test
    public void b_soundItemTogglesAndPlaysTheMenuSound() throws Exception
    {
        choose(9);
        Host.waitUntil("soundEnabled", Boolean.TRUE);
        assertEquals("the menu sound plays", 0, Host.getInt("currentSound"));
        // The cursor is still on the sound item, so fire switches it off again and no sound plays
        // (-1).
        Host.press(Host.FIRE);
        Host.waitUntil("soundEnabled", Boolean.FALSE);
        assertEquals(-1, Host.getInt("currentSound"));
    }

    @Test
    public void c_helpPagesAndAboutShowsTheVersion() throws Exception
    {
        choose(38);
        Host.waitUntil("screenState", 22);
        Thread.sleep(200);
        // Once the first page is drawn, textOffset holds where the next page starts.
        int next = Host.getInt("textOffset");
        assertTrue("the help text has a second page", next > 0);
        Host.soft(true);
        Host.waitUntil("textScroll", next);
        Host.soft(false);
        Host.waitUntil("screenState", 7);
        choose(39);
        Host.waitUntil("screenState", 6);
        String about = ((String[])Host.get("GameCanvas", "strings"))[87];
        assertTrue(about, about.indexOf("|VERSION|1.0.0|") >= 0);
        Host.soft(false);
        Host.waitUntil("screenState", 7);
    }

    /** The number of items of the menu on screen, found by moving its cursor round. */
    static int menuLength() throws Exception
    {
        // Brings the cursor to item 0 first, in at most ten presses.
        for(int n = 0; Host.getInt("menuSel") != 0; n++)
        {
            assertTrue("the menu cursor wraps", n < 10);
            Host.press(Host.DOWN);
        }
        // From 0, up wraps to the last item: on a five-item menu menuSel becomes 4, giving 5; down
        // then wraps back to 0.
        Host.press(Host.UP);
        int length = Host.getInt("menuSel") + 1;
        Host.press(Host.DOWN);
        Host.waitUntil("menuSel", 0);
        return length;
    }

    @Test
    public void d_debugCodeTogglesTheFullMenu() throws Exception
    {
        // Debug mode shows the full menu of 9 items; turning it off, with no save yet, brings back
        // the short 5.
        debugCode();
        Host.waitUntil("debugMode", Boolean.TRUE);
        assertEquals(9, menuLength());
        debugCode();
        Host.waitUntil("debugMode", Boolean.FALSE);
        assertEquals(5, menuLength());
    }

    /** A new game writes a save, which brings the full menu. */
    @Test
    public void e_highScoresTurnThroughTheChapters() throws Exception
    {
        choose(33);
        Host.waitUntil("screenState", 21);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitUntil("screenState", 10);
        PlayTest.quitToMenu();
        assertTrue(Host.getBoolean("hasSaveData"));
        choose(37);
        Host.waitUntil("screenState", 50);
        assertEquals(0, Host.getInt("chapter"));
        Host.soft(true);
        // From chapter 1, two more turns wrap round to 0, so three chapters are listed.
        Host.waitUntil("chapter", 1);
        Host.soft(true);
        Host.soft(true);
        Host.waitUntil("chapter", 0);
        Host.soft(false);
        Host.waitUntil("screenState", 7);
    }

    @Test
    public void f_exitAsksNoReturnsYesEnds() throws Exception
    {
        choose(40);
        Host.waitUntil("screenState", 3);
        // Left soft answers no and keeps the game; right soft answers yes and the host's current
        // MIDlet stops being GloftSTTH.
        Host.soft(false);
        Host.waitUntil("screenState", 7);
        choose(40);
        Host.waitUntil("screenState", 3);
        Host.soft(true);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call()
            {
                return !org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftSTTH");
            }
        });
    }

    @Test
    public void g_saveRecordIsReadAtTheNextStart() throws Exception
    {
        // The game ended in test f, so it is started again on the same home folder, whose record
        // store holds the save written in test e.
        Host.startToMenu(home);
        assertTrue(Host.getBoolean("hasSaveData"));
        assertEquals("the first chapter is at level 1", 1, ((byte[])Host.get("GameCanvas", "saveBuffer"))[1]);
    }

    @Test
    public void h_eraseAsksThenClearsTheSaves() throws Exception
    {
        choose(78);
        Host.waitUntil("screenState", 61);
        Host.soft(false);
        Host.waitUntil("screenState", 7);
        assertTrue("no keeps the saves", Host.getBoolean("hasSaveData"));
        choose(78);
        Host.waitUntil("screenState", 61);
        Host.soft(true);
        Host.waitUntil("screenState", 7);
        assertFalse(Host.getBoolean("hasSaveData"));
        // The buffer in memory is cleared too, and with neither save nor debug mode choose and
        // menuLength see the short menu.
        assertEquals(0, ((byte[])Host.get("GameCanvas", "saveBuffer"))[1]);
        assertEquals("the short menu is back", 5, menuLength());
    }

}
