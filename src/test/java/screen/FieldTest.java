/*
 * Field tests plus helpers other tests use. newGame starts a game from the title. toMap moves the
 * party to a map the way a script map change does, and waits until that map is current. The test
 * checks continue with no save, the start position and walking.
 */
package screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameScreen;

/**
 * 场景：新游戏、行走、交谈、换地图、存档与继续、暂停
 */
public class FieldTest
{
    static GameCanvas newGame()
    {
        GameCanvas c = TitleTest.title(-7);
        TitleTest.select(c, 0);
        Phone.press(-5);
        // Waits for the new gameScreen's loading progress first, so the later stateId 9 belongs to
        // the new game and not to an earlier field.
        Phone.await(g -> g.gameScreen != null && g.gameScreen.showProgress);
        return Phone.await(g -> g.stateId == 9);
    }

    /** 像剧情22号指令那样换到测试地图 */
    static GameScreen toMap(GameCanvas c, int map, int x, int y, int direction)
    {
        GameScreen s = c.gameScreen;
        s.nextMap = map;
        s.nextX = x;
        s.nextY = y;
        s.nextDirection = direction;
        // All next fields must be set before setState(19), which reads them for the map change.
        c.setState(19);
        Phone.await(g -> g.stateId == 9 && s.currentMap == map);
        return s;
    }

    @Test
    public void withoutSaveContinueSaysSoAndNewGameWalksWithinTheMap()
    {
        GameCanvas c = TitleTest.title(-7);
        TitleTest.select(c, 1);
        Phone.press(-5);
        // With no save, continue shows overlay mode 10 with the status text and stays on the title
        // (3).
        assertEquals(10, c.overlay.mode);
        assertEquals("\u6ca1\u6709\u5b58\u6863", c.sounds.statusText);
        assertEquals(3, c.stateId);
        c = newGame();
        GameScreen s = c.gameScreen;
        assertEquals(0, s.currentMap);
        assertEquals(5, s.heroes.length);
        assertEquals(100, s.heroes[0].posX);
        // Six left presses move the lead hero from x 100 to 0, and the second hero follows to 20.
        for (int i = 0; i < 6; i++)
            Phone.press(-3);
        Phone.await(g -> !s.heroes[0].moving);
        assertEquals(0, s.heroes[0].posX);
        assertEquals(20, s.heroes[1].posX);
        // Key 8 then moves the lead hero until posY reaches 180.
        Phone.press(56);
        Phone.await(g -> s.heroes[0].posY == 180);
    }
}
