/*
 * Runs battles started by test map scripts. toBattle moves the party to map 41 or 42, waits for
 * state 21 and checks the battle track. fight keeps pressing -5 until the battle ends. The first
 * test checks the battle layout, the gauge wait and the return to the field; the second loses and
 * declines the offer that follows.
 */
package screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.AnimatedSprite;
import unnamed.Player2;

/**
 * 战斗：脚本开战、指令战斗、胜利回到原地脚本继续；全灭打开“战斗胜利”页，放弃后回到标题
 */
public class BattleTest
{
    private static GameCanvas toBattle(int map) throws Exception
    {
        // With no gameScreen yet, the game is still at the opening, so it goes through the title
        // to a new game.
        GameCanvas c = Phone.start();
        if (c.gameScreen == null)
        {
            Phone.await(g -> g.stateId == 2 && g.sounds.ready);
            Phone.press(-7);
            Phone.await(g -> g.stateId == 3);
            Phone.press(-5);
            Phone.await(g -> g.stateId == 9);
        }
        c.gameScreen.nextMap = map; //地图41：[70 两个1级敌人][18 得500金]；42：[20 第7组，六个40级敌人]
        c.gameScreen.nextX = 4;
        c.gameScreen.nextY = 6;
        // setState(19) applies nextMap, and that map's script starts the battle.
        c.setState(19);
        Phone.await(g -> g.stateId == 21);
        // currentTrack is private, so it is read by reflection; track 5 must be playing once the
        // battle begins.
        Field f = MusicPlayer.class.getDeclaredField("currentTrack");
        f.setAccessible(true);
        assertEquals(5, f.getInt(c.music));
        return c;
    }

    /** 按确定键直到战斗结束：攻击第一个活着的敌人（确定键在场景里无害） */
    private static void fight()
    {
        // The check presses -5 on every poll, for up to 60 s, and holds once stateId leaves 21.
        Phone.await(60000, g -> {
            Phone.press(-5);
            return g.stateId != 21;
        });
    }

    @Test
    public void scriptBattleIsWonByCommandsAndTheScriptGoesOnWhereItBegan() throws Exception
    {
        GameCanvas c = toBattle(41);
        Image shot = Image.createImage(240, 320);
        c.paint(shot.getGraphics());
        int[] px = new int[2];
        // Samples one pixel at 190,35 and one at 90,75 of the painted frame: the hero colour on
        // the right, the enemy colour on the left.
        shot.getRGB(px, 0, 1, 190, 35, 1, 1);
        shot.getRGB(px, 1, 1, 90, 75, 1, 1);
        assertEquals(0x3c78dc, px[0] & 0xffffff); //角色在右
        assertEquals(0xc83c3c, px[1] & 0xffffff); //敌人在左
        // Gold is still 0 because map 41's reward command runs only after the battle.
        assertEquals(0, c.sounds.balances[0]); //脚本等战斗结束
        Phone.await(30000, g -> TitleTest.field(g.mapScreen, "ready") != null);
        // mapScreen's ready slot stays null until a fighter is ready, and that fighter's gauge is
        // 198.
        assertEquals(198, ((Player2) TitleTest.field(c.mapScreen, "ready")).actionGauge); //行动条停在198
        fight();
        assertEquals(9, c.stateId);
        // After the win, each hero is back at 80,120 with an empty path.
        for (AnimatedSprite h : c.gameScreen.heroes)
        {
            assertEquals(80, h.posX);
            assertEquals(120, h.posY);
            assertEquals(0, h.path.size());
        }
        Phone.await(g -> g.sounds.balances[0] == 500);
    }

    @Test
    public void defeatOffersTheVictoryPurchaseAndDecliningEndsAtTheTitle() throws Exception
    {
        GameCanvas c = toBattle(42);
        fight();
        // A wiped party opens state 146 on page 5 with mapScreen locked; after the transition, -7
        // goes to the title with menu index 0.
        assertEquals(146, c.stateId);
        assertEquals(5, c.sounds.page);
        assertTrue(c.mapScreen.locked);
        Phone.await(g -> g.transitioning);
        Phone.press(-7);
        Phone.await(g -> g.stateId == 3);
        assertEquals(0, c.sounds.menuIndex);
    }
}
