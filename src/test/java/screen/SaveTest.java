/*
 * Covers saving and continuing. A talk on map 79 runs a script that pays 500 gold and saves.
 * Phone.restart starts a new MIDlet over the same record stores, and continue must restore map,
 * position, events, quest and progress. Hiding the canvas and resuming with 0 must restart the
 * map's music. A new game over a save must wipe record 2 and the progress.
 */
package screen;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

import unnamed.GameScreen;

/**
 * 交谈后剧情存档，重启后继续游戏回到存档时的场景和任务；有存档时新游戏清除存档和进度
 */
public class SaveTest
{
    @Test
    public void talkingSavesAndContinueAfterRestartBringsTheFieldBack() throws Exception
    {
        GameCanvas c = FieldTest.newGame();
        // Map 79 is 30 wide; entering at x 15 puts the camera at -180.
        GameScreen s = FieldTest.toMap(c, 79, 15, 8, 2);
        assertEquals(30, s.mapWidth);
        assertEquals(-180, s.cameraX);
        // One -4 press moves the lead hero to x 300.
        Phone.press(-4);
        assertEquals(300, s.heroes[0].posX);
        // Quest, skill progress and an equip are set just before the talk, so the save carries
        // values a new game would not have.
        c.sounds.questId = 7;
        c.sounds.progress[0] = 2;
        PartyData.equipSlots[0] = 1;
        Phone.press(-5);
        // Done when gold is 500, the overlay text mentions saving and the overlay is closed again.
        Phone.await(g -> g.sounds.balances[0] == 500 && g.overlay.text.indexOf("\u4fdd\u5b58") > 0 && g.overlay.mode == -1);
        Phone.press(-2);
        // Moving after the save changes the field, so continue must bring back the saved position
        // and not this one.
        Phone.await(g -> !s.heroes[0].moving && s.cameraY == -20);

        c = Phone.restart();
        c = TitleTest.title(-7);
        // With a save, the title preselects menu entry 1, so -5 continues.
        assertEquals(1, c.sounds.menuIndex);
        Phone.press(-5);
        GameScreen t = Phone.await(g -> g.stateId == 9 && g.gameScreen.currentMap == 79).gameScreen;
        assertEquals(300, t.heroes[0].posX);
        assertEquals(160, t.heroes[0].posY);
        assertEquals(500, c.sounds.balances[0]);
        // mapEvents[158] is index 79*2, the entry just before the script-finished bits that
        // ScriptTest.done reads at 2*map+1.
        assertEquals(1, t.mapEvents[158]);
        assertEquals(10, t.eventRunner.mapPositions[79][0]);
        assertEquals(7, c.sounds.questId);
        assertEquals(2, c.sounds.progress[0]);

        // hideNotify is protected, so it is called by reflection as when the phone hides the game;
        // the music player is stopped as well.
        Method hide = GameCanvas.class.getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(c);
        c.music.stopPlayer();
        Phone.press(48);
        // After 0, pauseCountdown runs down to 0 and the track is map 79's music again.
        Phone.await(g -> (Integer) TitleTest.field(g, "pauseCountdown") == 0);
        assertEquals((int) GameData.mapMusicIds[79], TitleTest.field(c.music, "currentTrack"));

        t.toTitle();
        c = TitleTest.title(-7);
        TitleTest.select(c, 0);
        // A new game over a save asks first; the second -5 confirms clearing it.
        Phone.press(-5, -5);
        Phone.await(g -> g.stateId == 9);
        // The first value from accessRecord(2, null, 1) is now -1, and quest, progress and slot 0
        // are back to new-game values.
        assertEquals(-1, new SaveData().accessRecord(2, null, 1)[0]);
        assertEquals(0, c.sounds.questId);
        assertEquals(0, c.sounds.progress[0]);
        assertEquals(-1, PartyData.equipSlots[0]);
    }
}
