/*
 * Forces a random encounter. Replacing ImageDrawer's static random makes its nextInt rolls fixed,
 * so one step on map 3 must start a battle. The battle's single enemy comes from map 3's encounter
 * row.
 */
package screen;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

import unnamed.ImageDrawer;

/**
 * 遇敌：有遇敌表的地图上走一步可能开战，敌人取自表里的等级和怪物
 */
public class EncounterTest
{
    @Test
    public void aStepOnAMapWithAnEncounterRowCanStartABattle() throws Exception
    {
        GameCanvas c = FieldTest.newGame();
        Field random = ImageDrawer.class.getDeclaredField("random");
        random.setAccessible(true);
        // The anonymous Random returns 0 from nextInt(), so every roll made through that method
        // gives the same result.
        random.set(null, new Random()
        {
            public int nextInt()
            {
                return 0;
            }
        });
        FieldTest.toMap(c, 3, 5, 8, 0);
        // A single -4 step is enough to trigger the encounter.
        Phone.press(-4);
        Phone.await(g -> g.stateId == 21);
        assertEquals(1, c.sounds.enemies.size());
        int[] enemy = (int[]) c.sounds.enemies.elementAt(0);
        // Element 0 of the enemy entry comes from column 2 of the map's row and element 1 from
        // column 0.
        assertEquals(GameData.mapEncounterIds[3][2], enemy[0]);
        assertEquals(GameData.mapEncounterIds[3][0], enemy[1]);
        // The field x before the battle is kept in savedX as 120.
        assertEquals(120, c.gameScreen.savedX);
    }
}
