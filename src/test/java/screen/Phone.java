package screen;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Runs the MIDlet once per JVM in MicroEmulator's Headless host (RMS in memory, 240x320, the
 * application properties read from the built MANIFEST.MF) and drives it like a player.
 */
public final class Phone
{
    public interface Check
    {
        boolean holds(GameCanvas c) throws Exception;
    }

    /**
     * The canvas now shown; replaced after each restart.
     */
    private static GameCanvas canvas;

    private Phone()
    {
    }

    /** Starts the MIDlet on first use (Headless returns once startApp has run); the game's canvas. */
    public static synchronized GameCanvas start()
    {
        if (canvas == null)
        {
            // Must be set before the emulator starts AWT.
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                "screen.GameMIDlet", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"});
            // Headless returns after startApp, but the canvas may not be current yet.
            shown(null);
        }
        return canvas;
    }

    private static void shown(GameCanvas old)
    {
        long end = System.currentTimeMillis() + 10000;
        // The old canvas is excluded so a restart waits for the new one. Gives up after 10 s.
        while (!(current() instanceof GameCanvas) || current() == old)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no new GameCanvas shown, current: " + current());
            sleep(20);
        }
        canvas = (GameCanvas) current();
    }

    /**
     * Ends the game (its loop's end calls destroyApp) and starts a new GameMIDlet in the same
     * emulator, as a player restarts it: the record stores stay, static fields keep their values.
     */
    public static synchronized GameCanvas restart() throws Exception
    {
        start().stop();
        // Waits up to 2 s for the MIDlet to end before starting another.
        for (int t = 0; t < 2000 && !ended(); t += 20)
            sleep(20);
        // startMidlet is not public, hence reflection; the null MIDletAccess is passed as is.
        Method m = Common.class.getDeclaredMethod("startMidlet", new Class[] {Class.class, MIDletAccess.class});
        m.setAccessible(true);
        m.invoke(MIDletBridge.getMicroEmulator(), new Object[] {GameMIDlet.class, null});
        shown(canvas);
        return canvas;
    }

    /** True once the MIDlet has ended (notifyDestroyed). */
    public static boolean ended()
    {
        return MIDletBridge.getMIDletContext(GameMIDlet.getInstance()) == null;
    }

    /** What the phone shows now: the game's canvas or a billing canvas; null once ended. */
    public static Displayable current()
    {
        return ended() ? null : Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
    }

    /** Waits up to 10 s for the check to hold (an exception counts as not yet). */
    public static GameCanvas await(Check check)
    {
        return await(10000, check);
    }

    public static GameCanvas await(long millis, Check check)
    {
        GameCanvas c = start();
        long end = System.currentTimeMillis() + millis;
        Throwable last = null;
        while (System.currentTimeMillis() <= end)
        {
            try
            {
                if (check.holds(c))
                    return c;
                // A false result clears the kept exception, so the error carries only a throw from
                // the last poll.
                last = null;
            }
            catch (Throwable e)
            {
                last = e;
            }
            sleep(20);
        }
        // The last exception, if any, becomes the cause.
        throw new AssertionError("condition not met in " + millis + " ms, stateId " + c.stateId, last);
    }

    /**
     * Presses and releases each key on the shown canvas, as a player would: on the game's canvas
     * the key is held until the scene took it (at most 150 ms), then one frame passes.
     */
    public static void press(int... keys)
    {
        GameCanvas c = start();
        for (int i = 0; i < keys.length; i++)
        {
            Displayable d = current();
            call(d, "keyPressed", keys[i]);
            // Only on the game's canvas is the key held, while keyInput still equals it, for at
            // most 150 ms.
            for (int t = 0; d == c && t < 150 && c.currentScreen != null && c.currentScreen.keyInput == keys[i]; t += 10)
                sleep(10);
            call(d, "keyReleased", keys[i]);
            // 70 ms between keys lets a frame pass.
            sleep(70);
        }
    }

    private static void call(Object target, String name, int key)
    {
        // keyPressed may be declared, even protected, on a superclass, so the hierarchy is
        // searched.
        for (Class k = target.getClass(); k != null; k = k.getSuperclass())
        {
            try
            {
                Method m = k.getDeclaredMethod(name, new Class[] {int.class});
                m.setAccessible(true);
                m.invoke(target, new Object[] {Integer.valueOf(key)});
                return;
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (Exception e)
            {
                throw new RuntimeException(name + "(" + key + ") on " + target, e);
            }
        }
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored, not dropped.
            Thread.currentThread().interrupt();
        }
    }
}
