import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the built game jar in MicroEmulator (Headless) and reaches the game through what the
 * host holds: the running MIDlet, its class loader for the game's statics, and the display for
 * keys. The game's own classes on the test class path are other ones and are not used.
 */
final class Host
{

    /**
     * The codes the host passes to the canvas for the arrows, fire and the two soft keys; digit
     * keys go as their characters, such as '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * The running MIDlet's class loader; every static is looked up through it, so start must run
     * before any get or set.
     */
    private static ClassLoader game;

    /** A new home folder, where the host keeps the record stores in files. */
    static File newHome() throws Exception
    {
        return Files.createTempDirectory(new File("target").toPath(), "home").toFile();
    }

    /** The record store that the game keeps in the host's files under home, or null. */
    static File recordStore(File home)
    {
        // Under home the host keeps one folder per suite; the first .rs file found is returned.
        File suites[] = new File(home, ".microemulator").listFiles();
        for(int i = 0; suites != null && i < suites.length; i++)
        {
            File stores[] = suites[i].listFiles();
            for(int j = 0; j < stores.length; j++)
                if(stores[j].getName().endsWith(".rs"))
                    return stores[j];

        }

        return null;
    }

    static void start(File home) throws Exception
    {
        // Set before the host starts, so its files go under this home.
        System.setProperty("user.home", home.getPath());
        // With --rms file the host keeps the record stores as files, which recordStore looks for.
        Headless.main(new String[] {"--quiet", "--rms", "file", "--appclasspath", "target/game.jar", "--propertiesjad", "target/game.jad", "GloftSTTH"});
        waitFor(new Callable<Boolean>() {
            public Boolean call()
            {
                return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftSTTH");
            }
        });
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the game and answers its start: sound off, past the title, on the main menu. */
    static void startToMenu(File home) throws Exception
    {
        start(home);
        waitUntil("screenState", 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                // Waits past the opening text, over 212 frames in state 0, before answering.
                return getInt("stateFrames") > 212;
            }
        });
        soft(true);
        waitUntil("screenState", 15);
        // '5' passes the title to the main menu, state 7.
        press('5');
        waitUntil("screenState", 7);
    }

    static Object get(String cls, String name) throws Exception
    {
        return field(cls, name).get(null);
    }

    static int getInt(String cls, String name) throws Exception
    {
        return ((Number)get(cls, name)).intValue();
    }

    static int getInt(String name) throws Exception
    {
        return getInt("GameCanvas", name);
    }

    static boolean getBoolean(String name) throws Exception
    {
        return ((Boolean)get("GameCanvas", name)).booleanValue();
    }

    static void set(String cls, String name, Object value) throws Exception
    {
        field(cls, name).set(null, value);
    }

    static Object member(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Field field(String cls, String name) throws Exception
    {
        Field f = game.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A short press: down for three frames, then up. */
    static void press(int key) throws Exception
    {
        // 240 ms is three frames of 80 ms.
        hold(key, 240);
    }

    static void hold(int key, long ms) throws Exception
    {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
        // The pause after release lets the game see the key up before the next press.
        Thread.sleep(240);
    }

    /** A soft key press arrives as the command the game put on that key. */
    static void soft(boolean right) throws Exception
    {
        Command c = (Command)get("GameCanvas", right ? "softRightCommand" : "softLeftCommand");
        // The command goes to the displayable now current, as the host delivers a soft key.
        display().commandAction(c, (Displayable)display().getCurrent());
        Thread.sleep(240);
    }

    /** Waits until the GameCanvas static of that name holds the value. */
    static void waitUntil(final String name, final Object value) throws Exception
    {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                // The field's boxed value must be of the same class as value: an int field matches
                // an Integer, a byte field never does.
                return value.equals(get("GameCanvas", name));
            }
        });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Gives up after 40 s, checking every 40 ms.
        long end = System.currentTimeMillis() + 40000L;
        while(!condition.call())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting on the game");
            Thread.sleep(40);
        }
    }

    /** The pixels that the host shows of the game's 128 x 142 screen, row by row. */
    static int[] screen()
    {
        int px[] = new int[128 * 142];
        J2SEDeviceDisplay d = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
        // The game's area starts at the paintable's corner within the host's display image.
        d.getDisplayImage().getRGB(px, 0, 128, d.getDisplayPaintable().x, d.getDisplayPaintable().y, 128, 142);
        return px;
    }

    static Object hero() throws Exception
    {
        return get("Actor", "hero");
    }

    static int heroX() throws Exception
    {
        // Positions keep eight fraction bits: posX 4096 is x 16.
        return ((Integer)member(hero(), "posX")).intValue() >> 8;
    }

    static int heroY() throws Exception
    {
        return ((Integer)member(hero(), "posY")).intValue() >> 8;
    }

    /** A new game on the first chapter, playing its first level. */
    static void startOnFirstLevel() throws Exception
    {
        startToMenu(newHome());
        // String 33 starts a new game, which lists the chapters in state 21.
        MenuTest.choose(33);
        waitUntil("screenState", 21);
        press(UP);
        playChosenLevel();
    }

    /** Starts the level chosen on the chapter list and skips its intro. */
    static void playChosenLevel() throws Exception
    {
        press(FIRE);
        waitUntil("screenState", 30);
        soft(true);
        waitUntil("screenState", 10);
    }

    /**
     * Holds left or right until the hero gets to x, or play stops. A cinematic scene clears the
     * keys: it is skipped and the key pressed again.
     */
    static void walkTo(final int x) throws Exception
    {
        int key = heroX() < x ? RIGHT : LEFT;
        long end = System.currentTimeMillis() + 40000L;
        // Stops too when play leaves state 10, as on a lost try or the level's end.
        while(getInt("screenState") == 10 && (key == RIGHT ? heroX() < x : heroX() > x))
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the hero does not get to " + x);
            if(getBoolean("cinematic"))
                soft(true);
            display().keyPressed(key);
            Thread.sleep(120);
        }
        display().keyReleased(key);
        Thread.sleep(240);
    }

    /** Jumps to the right: the hero keeps its speed in the air. */
    static void jumpRight() throws Exception
    {
        // RIGHT stays down when this returns; the walkTo that follows presses it again and
        // releases it.
        display().keyPressed(RIGHT);
        display().keyPressed(UP);
        Thread.sleep(240);
        display().keyReleased(UP);
        Thread.sleep(1500);
    }

    /** Walks the level from its start to the exit, over the pit. */
    static void playToExit() throws Exception
    {
        // From x 294 the jump clears the pit, which a walk to 330 falls into.
        walkTo(294);
        jumpRight();
        walkTo(600);
        waitUntil("screenState", 19);
    }

}
