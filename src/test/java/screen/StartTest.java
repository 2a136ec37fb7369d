/*
 * Drives the game from launch through the sound prompt to the title menu, then checks that the
 * selector moves and wraps.
 */
package screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * 启动：开场画面、读取进度条、音乐提示、标题菜单
 */
public class StartTest
{
    @Test
    public void startReachesTitleMenuWhereLeftAndRightMoveTheSelector()
    {
        GameCanvas c = Phone.await(g -> g.stateId == 2 && g.sounds.ready);
        assertEquals(5, c.overlay.mode);
        Phone.press(-5);
        Phone.await(g -> g.stateId == 3 && GameRenderer.icons != null);
        assertNotNull(GameRenderer.spriteSheets[1]);
        assertEquals(0, c.sounds.menuIndex);
        Phone.press(-4);
        assertEquals(1, c.sounds.menuIndex);
        // From index 1, two presses of -3 land on 4, so stepping back past 0 wraps to the last
        // entry.
        Phone.press(-3, -3);
        assertEquals(4, c.sounds.menuIndex);
    }
}
