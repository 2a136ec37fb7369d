/*
 * Static per-hero tables for five heroes: four equipment slots, 82 effect values, 12 enchantment
 * values and four ring values. reset rebuilds all of them when the class loads and again for a new
 * game.
 */
package screen;

/**
 * 队伍装备、天赋和附魔数据
 */
public final class PartyData
{
    //每人4格：武器、盾、铠甲、戒指，-1为空
    public static byte[] equipSlots;
    //每人82个技能效果值
    public static short[] roleAttrs;
    //每人12个附魔值
    public static short[] enchantTable;
    //每人4个饰品值
    public static byte[] accessoryTable;

    static
    {
        reset();
    }

    /**
     * 新游戏：没有装备、天赋、附魔和饰品
     */
    public static void reset()
    {
        equipSlots = new byte[5 * 4];
        for(int i = 0; i < equipSlots.length; i++)
        {
            equipSlots[i] = -1;
        }
        roleAttrs = new short[5 * 82];
        enchantTable = new short[5 * 12];
        accessoryTable = new byte[5 * 4];
    }

    /**
     * 戒指每点属性的换算：生命、魔力按十倍算，攻击、防御、速度按一倍算（与UnitStats的初始成长同比例）
     */
    public static int accessoryFactor(int column)
    {
        // Example: columns 0 and 1 return 10, and columns 2 to 4 return 1.
        return column < 2 ? 10 : 1;
    }
}
