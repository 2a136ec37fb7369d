package screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * 游戏内菜单（状态8）：场景数字键打开的页、剧情打开的结局页和城镇商店、商城入口
 */
public class AboutTest
{
    /** 从开场（或上个测试停下的标题、场景）开始新游戏，回到可以走动的场景 */
    private static GameCanvas field()
    {
        GameCanvas c = Phone.await(g -> g.stateId == 2 && g.sounds.ready || g.stateId == 3 && g.transitioning || g.stateId == 9);
        if (c.stateId == 2)
        {
            Phone.press(-7);
            Phone.await(g -> g.stateId == 3 && g.transitioning);
        }
        if (c.stateId == 3)
            Phone.press(-5);
        return Phone.await(g -> g.stateId == 9 && g.gameScreen.heroes[0].state == 0);
    }

    /** 像剧情换地图那样把队伍放到测试地图上，地图脚本随即运行 */
    private static void goTo(GameCanvas c, int map)
    {
        c.gameScreen.nextMap = map;
        c.gameScreen.nextX = 5;
        c.gameScreen.nextY = 8;
        c.setState(19);
    }

    /** 画当前页（画布自己会吞掉绘制时的异常） */
    private static void paint(GameCanvas c)
    {
        c.aboutScreen.render(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void fieldDigitKeysOpenTheirPagesAndClearReturnsToTheField()
    {
        GameCanvas c = field();
        c.sounds.questId = 40;
        c.sounds.itemLists[2].addElement(new int[] {58, 0, 0, 0});
        int[][] keys = {{48, 2}, {49, 3}, {51, 4}, {55, 5}, {57, 6}};
        for (int[] k : keys)
        {
            Phone.press(k[0]);
            assertEquals(8, c.stateId);
            assertEquals(k[1], c.sounds.page);
            Phone.press(-4, -2);
            paint(c);
            Phone.press(-7);
            Phone.await(g -> g.stateId == 9 && g.gameScreen.heroes[0].state == 0);
        }
    }

    @Test
    public void townShopsBuyWithGoldIntoTheRightBagOrSayTheGoldIsShort()
    {
        GameCanvas c = field();
        c.sounds.balances[0] = 300;
        goTo(c, 52);
        Phone.await(g -> g.stateId == 8 && g.sounds.page == 11 && g.sounds.subIndex == 2);
        paint(c);
        Phone.press(-5);
        assertEquals(100, c.sounds.balances[0]);
        assertEquals(1, ((int[]) c.sounds.itemLists[0].elementAt(0))[1]);
        Phone.press(-5);
        assertEquals(5, c.overlay.mode);
        assertTrue(c.overlay.text.indexOf("金币不足") >= 0);
        Phone.await(g -> g.sounds.sceneDone);
        Phone.press(-5, -7);
        assertEquals(-1, c.overlay.mode);
        Phone.await(g -> g.stateId == 9 && g.gameScreen.heroes[0].state == 0);
        goTo(c, 53);
        Phone.await(g -> g.stateId == 8 && g.sounds.page == 11 && g.sounds.subIndex == 0);
        Phone.press(-5);
        assertEquals(0, c.sounds.balances[0]);
        assertEquals(0, ((int[]) c.sounds.itemLists[2].lastElement())[0]);
        Phone.press(-7);
        Phone.await(g -> g.stateId == 9);
    }

    @Test
    public void leftSoftKeyOpensThePaidShopWhoseBackReturnsToTheMenuPage()
    {
        GameCanvas c = field();
        Phone.press(51, -2, -6);
        Phone.await(g -> g.stateId == 146 && g.transitioning);
        assertEquals(0, c.sounds.page);
        Phone.press(-7);
        assertEquals(8, c.stateId);
        assertEquals(4, c.sounds.page);
        Phone.press(-7);
        Phone.await(g -> g.stateId == 9);
    }

    @Test
    public void endingPageFadesThenGoesBackToTheScriptOrToTheTitleWithTheRightSoftKey()
    {
        GameCanvas c = field();
        c.sounds.questId = 5;
        goTo(c, 50);
        Phone.await(g -> g.stateId == 8 && g.sounds.page == 1 && g.sounds.fadeDone);
        paint(c);
        Phone.press(-7);
        assertEquals(9, c.stateId);
        Phone.await(g -> g.stateId == 8 && g.sounds.endMode == 4 && g.sounds.fadeDone);
        assertEquals(10, c.overlay.mode);
        assertEquals("右软键进入主界面", c.sounds.statusText);
        Phone.press(-7);
        assertEquals(3, c.stateId);
        assertEquals(-1, c.overlay.mode);
    }
}
