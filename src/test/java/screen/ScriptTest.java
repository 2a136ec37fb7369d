/*
 * Runs groups of script commands on test maps 70 to 74. field returns to a walkable field, toMap
 * enters the map so its script starts, and done reads the map's script-finished bits. Each test
 * then waits on the overlays, hero states, money or flags the commands set.
 */
package screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.AnimatedSprite;
import unnamed.GameScreen;
import unnamed.ImageDrawer;

/**
 * 剧情脚本：每组指令在测试地图的脚本上运行（地图70至74）
 */
public class ScriptTest
{
    /** 回到场景：开场或标题菜单时开始新游戏（有存档时确认清除） */
    static GameCanvas field() throws Exception
    {
        // Accepts the opening with sounds ready, the title or the field; anything but the field
        // goes through the title to a new game.
        GameCanvas c = Phone.await(g -> g.stateId == 2 && g.sounds.ready || g.stateId == 3 || g.stateId == 9);
        if (c.stateId != 9)
        {
            c = TitleTest.title(-7);
            TitleTest.select(c, 0);
            Phone.press(-5);
            // menuState 1 is the question shown when a save exists; -5 confirms clearing it.
            if ((Integer) TitleTest.field(c.menuScreen, "menuState") == 1)
                Phone.press(-5);
        }
        return Phone.await(g -> g.stateId == 9);
    }

    static boolean done(GameScreen s, int script)
    {
        // The odd mapEvents entry of a map, index 2*map+1, holds one bit per script; map 70,
        // script 0 is bit 0 of mapEvents[141].
        return (s.mapEvents[(s.currentMap << 1) + 1] & 1 << script) != 0;
    }

    @Test
    public void talkDialogueChoiceQuestCaptionAndBoxedText() throws Exception
    {
        GameCanvas c = field();
        GameScreen s = FieldTest.toMap(c, 70, 5, 8, 2);
        // -5 starts the talk. The dialog overlay is mode 4, with the speaker name and frame 2 set.
        Phone.press(-5);
        Phone.await(g -> g.overlay.mode == 4);
        assertEquals("\u8001\u4eba", s.speakerName);
        assertEquals(2, c.sounds.frameIndex);
        // Each -5 advances the dialog until the overlay leaves mode 4.
        while (c.overlay.mode == 4)
            Phone.press(-5);
        // In hero state 5 two choices are offered; -2 then -5 picks the second, which sets quest 5
        // and gold 200.
        Phone.await(g -> s.heroes[0].state == 5);
        assertEquals(2, s.choices.length);
        Phone.press(-2, -5);
        Phone.await(g -> g.sounds.questId == 5);
        assertEquals(200, c.sounds.balances[0]);
        // The caption overlay (mode 3) must finish, and the script counts as done only after 0 is
        // pressed.
        Phone.await(g -> g.overlay.mode == 3 && g.overlay.finished);
        assertFalse(done(s, 0));
        Phone.press(48);
        Phone.await(g -> done(s, 0));
    }

    @Test
    public void rewardsMoneyFlagsAndWaits() throws Exception
    {
        GameCanvas c = field();
        GameScreen s = FieldTest.toMap(c, 71, 5, 8, 0);
        // The script contains waits, so this allows 30 s. Afterwards item 2 has 3 units, item 1
        // has 4, bag 2 lacks 58, gold is 600 and mapEvents[25] is 8.
        Phone.await(30000, g -> done(s, 1));
        assertEquals(3, ImageDrawer.getValue(c.sounds.itemLists[0], 2));
        assertEquals(4, ImageDrawer.getValue(c.sounds.itemLists[1], 1));
        assertEquals(-1, ImageDrawer.indexOfKey(c.sounds.itemLists[2], 58));
        assertEquals(600, c.sounds.balances[0]);
        assertEquals(8, s.mapEvents[25]);
    }

    @Test
    public void movesPlacementFacingAndCamera() throws Exception
    {
        GameCanvas c = field();
        GameScreen s = FieldTest.toMap(c, 72, 5, 8, 0);
        // Waits for script 0 to finish and the lead hero to stop animating before reading
        // positions and npc buffers.
        Phone.await(g -> done(s, 0) && !s.heroes[0].animating);
        AnimatedSprite[] npc = s.npcs[0];
        assertEquals(140, s.heroes[0].posX);
        assertEquals(3, npc[0].buffer2[0]);
        assertEquals(60, npc[0].posX);
        assertEquals(9, npc[1].buffer2[0]);
        assertEquals(11, npc[1].buffer2[1]);
        assertEquals(1, npc[1].buffer2[4]);
        assertEquals(7, npc[0].buffer2[8]);
        assertEquals(10, s.heroes[0].moveSpeed);
        assertEquals(2, s.heroes[0].count);
        assertEquals(1, s.heroes[0].slotIds[2]);
        // The camera only has to be within 20 of cameraOffset for the same arguments.
        assertTrue(Math.abs(GameScreen.cameraOffset(20, 30, 12, 6, 240, 20) - s.cameraX) < 20);
        assertFalse(s.regularView);
        assertTrue(s.overlayEnabled);
    }

    @Test
    public void levelUpSavePromptMapChangeAndBackToTitle() throws Exception
    {
        GameCanvas c = field();
        GameScreen s = FieldTest.toMap(c, 73, 5, 8, 0);
        // State 7 is the save prompt that follows the level-up commands.
        Phone.await(g -> s.heroes[0].state == 7);
        assertEquals(5, c.sounds.levels[7]);
        assertEquals(6, c.sounds.levels[8]);
        assertEquals(9, c.sounds.scores[2] + c.sounds.scores[3]);
        assertEquals(5, c.sounds.progress[64]);
        // Entry 4*82+33 of roleAttrs must equal skillDamageTable[33][5].
        assertEquals(GameData.skillDamageTable[33][5], PartyData.roleAttrs[4 * 82 + 33]);
        // -5 answers the prompt. The script saves (record 2 starts with 0), moves to map 74 and
        // returns to the title with menu index 0.
        Phone.press(-5);
        Phone.await(g -> g.stateId == 3);
        assertEquals(0, new SaveData().accessRecord(2, null, 1)[0]);
        assertEquals(74, s.currentMap);
        assertEquals(0, c.sounds.menuIndex);
    }
}
