/*
 * Exits from the title menu: entry 4 asks first (menuState 7), -7 cancels back to 0, and
 * confirming ends the MIDlet and clears the running flag.
 */
package screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 退出游戏：确认框，清除键取消，确定键结束MIDlet
 */
public class ExitTest
{
    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception
    {
        GameCanvas c = TitleTest.title(-7);
        TitleTest.select(c, 4);
        Phone.press(-5);
        assertEquals(7, TitleTest.field(c.menuScreen, "menuState"));
        Phone.press(-7);
        assertEquals(0, TitleTest.field(c.menuScreen, "menuState"));
        assertFalse(Phone.ended());
        // The first -5 asks again and the second confirms; the 300 ms sleep lets the game loop end
        // before the checks.
        Phone.press(-5, -5);
        Phone.sleep(300);
        assertTrue(Phone.ended());
        assertFalse((Boolean) TitleTest.field(c, "running"));
    }
}
