/*
 * Checks two drawing helpers: Context boxes break a tagged string at a newline, and
 * ImageDrawer.stepTransition runs wipe modes 4 and 5 until it reports the end.
 */
package screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.Context;
import unnamed.ImageDrawer;

/**
 * 文字换行与圆环过渡
 */
public class DrawingTest
{
    private static String text(Context box, int line) throws Exception
    {
        // The lines array and each entry's text are private, so both are read through
        // TitleTest.field.
        return (String) TitleTest.field(((Object[]) TitleTest.field(box, "lines"))[line], "text");
    }

    @Test
    public void lineBreaksEndARowAndKeepWhatCameBeforeThem() throws Exception
    {
        GameCanvas c = Phone.start();
        // Both Context constructors get the same text at widths 190 and 109, and the newline must
        // end row 0 with ab in each.
        Context dialog = new Context(c, "<1ab\ncd>", 36, 104, 190, 5);
        Context narrow = new Context(c, "<1ab\ncd>", false, 0, 100, 109, 3);
        for (Context box : new Context[] {dialog, narrow})
        {
            assertEquals("ab", text(box, 0));
            assertEquals("cd", text(box, 1));
        }
        // readLines splits this byte array at the newline into the two strings a and b.
        byte[] data = {0, 0, 'a', 0, '\n', 0, 'b', 0};
        assertArrayEquals(new String[] {"a", "b"}, ImageDrawer.readLines(data));
    }

    @Test
    public void wipeTransitionsRunToTheirEnd()
    {
        Phone.start();
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int mode = 4; mode <= 5; mode++)
        {
            ImageDrawer.reset(0, mode);
            // The first step after reset must report false; the loop then steps until it reports
            // true.
            assertFalse(ImageDrawer.stepTransition(g, mode, false, 0, 0));
            while (!ImageDrawer.stepTransition(g, mode, false, 0, 0))
                ;
        }
    }
}
