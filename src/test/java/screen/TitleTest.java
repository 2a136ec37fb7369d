/*
 * Tests the title menu's sound toggle, help paging, promo pages and pause handling by pressing
 * keys and reading canvas state, often private fields through reflection. The before hook accepts
 * sound and waits until the title menu and its icons are ready, so every test starts there.
 */
package screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import unnamed.MainMenuScreen;
import org.junit.Test;

/**
 * 标题菜单：声音、帮助、推荐页、暂停与恢复
 */
public class TitleTest
{
    /**
     * Looks up the field only on the object's own runtime class, so a field declared in a
     * superclass throws NoSuchFieldException; primitive values come back boxed.
     */
    static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** 启动后回答音乐提示进入标题菜单；已在标题菜单时直接返回 */
    static GameCanvas title(int soundKey)
    {
        GameCanvas c = Phone.await(g -> g.stateId == 2 && g.sounds.ready || g.stateId == 3);
        if (c.stateId == 2)
        {
            Phone.press(soundKey);
            // Sound ends up on only when the prompt was answered with -5, so any other key must
            // leave it off.
            assertEquals(soundKey == -5, GameCanvas.soundEnabled);
        }
        return Phone.await(g -> g.stateId == 3 && GameRenderer.icons != null);
    }

    static void select(GameCanvas c, int index)
    {
        // Steps only forward with -4, relying on the index wrapping; an index the menu never
        // reaches makes this loop forever.
        while (c.sounds.menuIndex != index)
            Phone.press(-4);
    }

    GameCanvas c;

    @Before
    public void toTitle()
    {
        c = title(-5);
    }

    @Test
    public void soundItemTurnsTitleMusicOffAndOn() throws Exception
    {
        select(c, 2);
        boolean on = GameCanvas.soundEnabled;
        Phone.press(-5);
        assertEquals(!on, GameCanvas.soundEnabled);
        Phone.press(-5);
        assertEquals(on, GameCanvas.soundEnabled);
        assertEquals(6, field(c.music, "currentTrack"));
    }

    @Test
    public void helpPagesTurnAndWrapAndClearReturnsToHelpItem() throws Exception
    {
        select(c, 3);
        Phone.press(-5);
        Phone.await(g -> c.menuScreen.pageCount > 1);
        int pages = c.menuScreen.pageCount;
        // Pages hold 13 lines, rounded up: 27 lines give (27+12)/13 = 3 pages.
        assertEquals((MainMenuScreen.helpLines.length + 12) / 13, pages);
        for (int i = 1; i <= pages; i++)
        {
            Phone.press(-4);
            // The last press wraps back to page 0, so with 3 pages the sequence is 1, 2, 0.
            assertEquals(i % pages, c.menuScreen.helpPage);
        }
        Phone.press(-7);
        assertNull(MainMenuScreen.helpLines);
        assertEquals(0, field(c.menuScreen, "menuState"));
        assertEquals(3, c.sounds.menuIndex);
    }

    @Test
    public void clearKeyShowsPromoPagesWhoseDownloadHandsTheUrlOn() throws Exception
    {
        Phone.press(-7);
        assertEquals(6, field(c.menuScreen, "menuState"));
        Phone.press(51);
        assertEquals(2, field(c.menuScreen, "pageIndex"));
        Phone.press(-4);
        assertEquals(0, field(c.menuScreen, "pageIndex"));
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // The download shows up only as a printed line, so output is captured; the sleep gives it
        // time and the finally block restores the console even if a press fails.
        System.setOut(new PrintStream(seen, true));
        try
        {
            Phone.press(-5);
            Phone.sleep(500);
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(seen.toString().contains("following URL: http://localhost/1"));
        Phone.press(-7);
        assertEquals(0, field(c.menuScreen, "menuState"));
    }

    @Test
    public void hidingPausesUntilZeroAndTheTitleMusicComesBack() throws Exception
    {
        Method hide = GameCanvas.class.getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        byte index = c.sounds.menuIndex;
        hide.invoke(c);
        assertTrue((Boolean) field(c, "paused"));
        // While paused the key is ignored, so the selector stays put.
        Phone.press(-4);
        assertEquals(index, c.sounds.menuIndex);
        c.music.stopPlayer();
        Phone.press(48);
        assertFalse((Boolean) field(c, "paused"));
        // Resuming starts a countdown, and the title music is checked only once it has reached
        // zero.
        Phone.await(g -> (Integer) field(g, "pauseCountdown") == 0);
        assertEquals(6, field(c.music, "currentTrack"));
    }
}
