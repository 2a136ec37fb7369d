/*
 * Drives the in-game menu (stateId 8) through Phone. Each test first gets back to a walkable field
 * with field(). It then opens a page with a digit key, or uses goTo to run a test map's script
 * that opens one. It checks the GameCanvas, sounds and PartyData fields the page changed. The
 * emulator and the game's static fields last for the whole JVM, so each test starts wherever the
 * previous one stopped and leaves through back(). back() waits for the field with the lead hero in
 * state 0.
 */
package screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.ImageDrawer;

/**
 * 游戏内菜单（状态8）：场景数字键打开的页、剧情打开的结局页和城镇商店、商城入口；道具页装备，天赋页升级，锻造页锻造
 */
public class AboutTest
{
    /** 从开场（或上个测试停下的标题、场景）开始新游戏，回到可以走动的场景 */
    private static GameCanvas field()
    {
        // Accepts three starting points: the opening with sounds ready (stateId 2), the title
        // while it is transitioning (3), or the field (9) left by an earlier test.
        GameCanvas c = Phone.await(g -> g.stateId == 2 && g.sounds.ready || g.stateId == 3 && g.transitioning || g.stateId == 9);
        if (c.stateId == 2)
        {
            // From the opening, -7 moves on to the title; the wait lets the title finish its
            // transition before the next press.
            Phone.press(-7);
            Phone.await(g -> g.stateId == 3 && g.transitioning);
        }
        // On the title, -5 starts a new game; from the field nothing is pressed.
        if (c.stateId == 3)
            Phone.press(-5);
        // Returns only once the lead hero is in state 0, the same condition back() waits for.
        return Phone.await(g -> g.stateId == 9 && g.gameScreen.heroes[0].state == 0);
    }

    /** 像剧情换地图那样把队伍放到测试地图上，地图脚本随即运行 */
    private static void goTo(GameCanvas c, int map)
    {
        // The target position must be set before setState(19) switches to the map in nextMap;
        // every map these tests use is entered at 5,8.
        c.gameScreen.nextMap = map;
        c.gameScreen.nextX = 5;
        c.gameScreen.nextY = 8;
        c.setState(19);
    }

    /** 画当前页（画布自己会吞掉绘制时的异常） */
    private static void paint(GameCanvas c)
    {
        // Renders into an off-screen 240x320 image, so the page's draw code runs with nothing
        // shown.
        c.aboutScreen.render(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void fieldDigitKeysOpenTheirPagesAndClearReturnsToTheField()
    {
        GameCanvas c = field();
        c.sounds.questId = 40;
        c.sounds.itemLists[2].addElement(new int[] {58, 0, 0, 0});
        // Pairs of key code and expected page: the digit keys 0, 1, 3, 7 and 9 (codes 48, 49, 51,
        // 55, 57) open pages 2, 3, 4, 5 and 6.
        int[][] keys = {{48, 2}, {49, 3}, {51, 4}, {55, 5}, {57, 6}};
        for (int[] k : keys)
        {
            Phone.press(k[0]);
            assertEquals(8, c.stateId);
            assertEquals(k[1], c.sounds.page);
            // Cursor keys -4 and -2 are handled before paint runs, so each page is drawn after
            // input.
            Phone.press(-4, -2);
            paint(c);
            back();
        }
    }

    @Test
    public void townShopsBuyWithGoldIntoTheRightBagOrSayTheGoldIsShort()
    {
        GameCanvas c = field();
        // With 300 gold, the first purchase in map 52's shop (subIndex 2) leaves 100, so the item
        // costs 200; the second -5 then finds 100 below 200 and is refused.
        c.sounds.balances[0] = 300;
        goTo(c, 52);
        Phone.await(g -> g.stateId == 8 && g.sounds.page == 11 && g.sounds.subIndex == 2);
        paint(c);
        Phone.press(-5);
        assertEquals(100, c.sounds.balances[0]);
        // The bought item goes to bag 0 with a count of 1 in index 1 of its entry.
        assertEquals(1, ((int[]) c.sounds.itemLists[0].elementAt(0))[1]);
        Phone.press(-5);
        refused(c, "金币不足");
        back();
        // Map 53 opens shop subIndex 0; its first item costs the remaining 100, ending at 0 gold,
        // and is appended to bag 2 with id 0.
        goTo(c, 53);
        Phone.await(g -> g.stateId == 8 && g.sounds.page == 11 && g.sounds.subIndex == 0);
        Phone.press(-5);
        assertEquals(0, c.sounds.balances[0]);
        assertEquals(0, ((int[]) c.sounds.itemLists[2].lastElement())[0]);
        back();
    }

    @Test
    public void leftSoftKeyOpensThePaidShopWhoseBackReturnsToTheMenuPage()
    {
        GameCanvas c = field();
        // Key 3 opens menu page 4, -2 moves down, and the left soft key -6 leaves for state 146.
        Phone.press(51, -2, -6);
        Phone.await(g -> g.stateId == 146 && g.transitioning);
        // Entering the shop resets sounds.page to 0, the shop's front page.
        assertEquals(0, c.sounds.page);
        // -7 on the shop's front page restores the menu page it came from, 4; a second -7 closes
        // the menu.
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
        // Quest 5 with map 50's script leads to ending page 1, which is painted only after
        // fadeDone.
        c.sounds.questId = 5;
        goTo(c, 50);
        Phone.await(g -> g.stateId == 8 && g.sounds.page == 1 && g.sounds.fadeDone);
        paint(c);
        // -7 hands control back to the script (stateId 9), which later reopens the menu with
        // endMode 4.
        Phone.press(-7);
        assertEquals(9, c.stateId);
        Phone.await(g -> g.stateId == 8 && g.sounds.endMode == 4 && g.sounds.fadeDone);
        // The overlay then shows the status text in mode 10; -7 goes to the title (stateId 3) and
        // closes the overlay (mode -1).
        assertEquals(10, c.overlay.mode);
        assertEquals("右软键进入主界面", c.sounds.statusText);
        Phone.press(-7);
        assertEquals(3, c.stateId);
        assertEquals(-1, c.overlay.mode);
    }

    /** 一件物品放进空背包 */
    private static Vector bag(GameCanvas c, int[] item)
    {
        // Empties all three bag lists, so the new item is the only entry and tests can count and
        // index from it.
        for (int k = 0; k < 3; k++)
            c.sounds.itemLists[k].removeAllElements();
        c.sounds.itemLists[2].addElement(item);
        return c.sounds.itemLists[2];
    }

    /** 提示框说明了拒绝的原因，确定键关闭它 */
    private static void refused(GameCanvas c, String why)
    {
        // Mode 5 is the prompt overlay; its text must contain the reason, and -5 is pressed only
        // after sceneDone, closing it to mode -1.
        assertEquals(5, c.overlay.mode);
        assertTrue(c.overlay.text.indexOf(why) >= 0);
        Phone.await(g -> g.sounds.sceneDone);
        Phone.press(-5);
        assertEquals(-1, c.overlay.mode);
    }

    /**
     * Leaves the menu with -7 and waits for the field with the lead hero idle in state 0, the
     * state the next test expects.
     */
    private static void back()
    {
        Phone.press(-7);
        Phone.await(g -> g.stateId == 9 && g.gameScreen.heroes[0].state == 0);
    }

    @Test
    public void itemsPageEquipsWeaponsToTheirHeroAndRingsToTheChosenOne()
    {
        GameCanvas c = field();
        // 1500 gold pays for the ring from map 54's accessory shop (subIndex 3).
        c.sounds.balances[0] = 1500;
        goTo(c, 54);
        Phone.await(g -> g.stateId == 8 && g.sounds.page == 11 && g.sounds.subIndex == 3);
        Phone.press(-5); //饰品店：银戒指，两种随机属性和第一种的点数
        int[] ring = (int[]) c.sounds.itemLists[2].lastElement();
        assertEquals(53, ring[0]);
        // The ring entry holds id 53, two attribute indices in 0..4 and a point value in 0..2.
        assertTrue(ring[1] >= 0 && ring[1] < 5 && ring[2] >= 0 && ring[2] < 5 && ring[3] >= 0 && ring[3] <= 2);
        back();
        // Slots 0 and 11 start empty, so the equips below are the only values they can hold.
        PartyData.equipSlots[0] = -1;
        PartyData.equipSlots[11] = -1;
        // The bag order is item 1, item 0, then the ring.
        Vector bag = bag(c, new int[] {1, 0, 0, 0});
        bag.addElement(new int[] {0, 0, 0, 0});
        bag.addElement(ring);
        // Key 3 opens the items page; -2 moves to the second entry, item 0, and -5 equips it,
        // filling slot 0.
        Phone.press(51, -2, -5); //见习长剑：罗兰德用剑
        assertEquals(0, PartyData.equipSlots[0]);
        int attack = c.gameScreen.heroes[0].attack;
        // -1 returns to item 1 and -5 swaps it in. Slot 0 becomes 1 and attack changes by the
        // difference of the two itemStats attack values. Item 0 goes back to the end of the bag.
        Phone.press(-1, -5); //青铜长剑换下见习长剑
        assertEquals(1, PartyData.equipSlots[0]);
        assertEquals(attack + GameData.itemStats[1][0] - GameData.itemStats[0][0], c.gameScreen.heroes[0].attack);
        assertEquals(0, ((int[]) bag.lastElement())[0]);
        // The ring is offered to a chosen hero; after two -4 presses the third gets it. Slot 11
        // holds 53 and accessoryTable copies the ring's four ints from index 8. Only item 0 stays
        // in the bag.
        Phone.press(-4, -4, -5); //戒指给第三个角色
        assertEquals(53, PartyData.equipSlots[11]);
        for (int j = 0; j < 4; j++)
            assertEquals(ring[j], PartyData.accessoryTable[8 + j]);
        assertEquals(1, bag.size());
        paint(c);
        back();
    }

    @Test
    public void skillAndTalentPointsRaiseWhatTheStatsAndTheBattleRead()
    {
        GameCanvas c = field();
        // One skill point and one talent point; each upgrade below spends one, so their sum ends
        // at 0.
        c.sounds.scores[0] = 1;
        c.sounds.scores[1] = 1;
        c.sounds.progress[0] = 0;
        // Talent entry 46 starts at 0, so after one upgrade it equals the level-1 table value.
        PartyData.roleAttrs[46] = 0;
        int speed = c.gameScreen.heroes[0].spdFinal;
        // Key 7 opens the skills page, and -5 raises the first skill from progress 0 to 1;
        // roleAttrs[0] takes skillDamageTable[0][1].
        Phone.press(55, -5); //旋风斩
        assertEquals(1, c.sounds.progress[0]);
        assertEquals(GameData.skillDamageTable[0][1], PartyData.roleAttrs[0]);
        // Thirteen down presses move past the first entries to the fifth talent, whose upgrade
        // writes roleAttrs[46].
        for (int i = 0; i < 13; i++)
            Phone.press(-2); //罗兰德9个技能之后的第5个天赋：提升速度
        Phone.press(-5);
        assertEquals(GameData.skillDamageTable[46][1], PartyData.roleAttrs[46]);
        // spdFinal must rise by that same table value, so the hero's final speed reads the new
        // talent at once.
        assertEquals(speed + GameData.skillDamageTable[46][1], c.gameScreen.heroes[0].spdFinal);
        assertEquals(0, c.sounds.scores[0] + c.sounds.scores[1]);
        paint(c);
        back();
    }

    @Test
    public void forgeTurnsTheRecipesMaterialsIntoTheEquipment()
    {
        GameCanvas c = field();
        // The bag holds only entry 58. Materials 5 and 0 get 6 and 10 units, against the 5 and 10
        // the recipe uses.
        Vector bag = bag(c, new int[] {58, 0, 0, 0});
        ImageDrawer.accumulateValue(c.sounds.itemLists[1], 5, 6);
        ImageDrawer.accumulateValue(c.sounds.itemLists[1], 0, 10);
        Phone.press(57, -5); //见习长剑：魔力水晶5、赤铜10
        // Forging appends item 0 to the bag and takes 5 of material 5 (6 to 1) and 10 of material
        // 0 (10 to 0).
        assertEquals(0, ((int[]) bag.lastElement())[0]);
        assertEquals(1, ImageDrawer.getValue(c.sounds.itemLists[1], 5));
        assertEquals(0, ImageDrawer.getValue(c.sounds.itemLists[1], 0));
        paint(c);
        back();
    }

    @Test
    public void noPointTheTopLevelOrTooFewMaterialsAreRefusedAndChangeNothing()
    {
        GameCanvas c = field();
        // With no skill point, -5 is refused and progress stays 0.
        c.sounds.scores[0] = 0;
        c.sounds.progress[0] = 0;
        Phone.press(55, -5);
        refused(c, "技能点不足");
        assertEquals(0, c.sounds.progress[0]);
        c.sounds.scores[0] = 1;
        // At progress 5 the skill is at its top level, so the upgrade is refused and the point is
        // kept.
        c.sounds.progress[0] = 5;
        Phone.press(-5);
        refused(c, "最高等级");
        assertEquals(1, c.sounds.scores[0]);
        back();
        Vector bag = bag(c, new int[] {58, 0, 0, 0});
        // Material 5 has exactly the 5 needed, but material 0 has 9 of 10, so forging is refused.
        // The bag keeps its one entry and material 0 stays at 9.
        ImageDrawer.accumulateValue(c.sounds.itemLists[1], 5, 5);
        ImageDrawer.accumulateValue(c.sounds.itemLists[1], 0, 9);
        Phone.press(57, -5);
        refused(c, "材料不足");
        assertEquals(1, bag.size());
        assertEquals(9, ImageDrawer.getValue(c.sounds.itemLists[1], 0));
        back();
    }
}
