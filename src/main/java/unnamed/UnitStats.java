/*
 * Holds one character's stats and derives them from shared game tables. computeStats chooses the
 * slot's base row and growth row, scales them by the slot's level, and adds bonuses from equipped
 * items. It adds enchantments by rebuilding enchantBonusTable with loadTable and ring bonuses by
 * rebuilding ringBonusTable with applyEquip. It then applies percentage and flat modifiers from
 * roleAttrs, limits current HP and MP to their caps, and sets a tier from speed. loadTable and
 * applyEquip overwrite static tables in screen.GameData, so each table has to be rebuilt before
 * computeStats reads it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class UnitStats {
    public Image[] images = null;

    public short[] tileIds = null;

    public short[][] tileTable = null;

    public short[][] cellMap = null;

    public short[] slotIds = null;

    public byte rank = 0;  
    public byte col = 0;
    public int count = 0;    
    public boolean dirty = false;
    public int drawX, drawY, posX, posY, homeX, homeY;
    public byte growth = 0; 

    public int hpCur = 0;

    public int mpCur = 0;

    public int hpMax = 0;

    public int hpFinal = 0;

    public int mpFinal = 0;

    public int currentHp = 0;

    public int currentMp = 0;

    public int spdFinal = 0;

    public int tier = 0;

    public int attack = 0;

    public int defense = 0;

    public int baseHp = 0;

    public int baseMp = 0;

    private int baseAtk = 0;

    private int baseDef = 0;

    private int baseSpd = 0;

    /**
     * A cap of -1 means no cap, so computeStats sets current HP or MP to the final value.
     */
    public int hpCap = -1;

    public int mpCap = -1;

    private int[] statTable = null;

    public int exp = 0;

    public int gold = 0;

    /**
     * This has five rows of five values, read as HP, MP, attack, defense and speed in that order.
     * computeStats picks the row through upgradeModel.
     */
    private short[] defaultGrowth = {
            100, 200, 19, 13, 24, 
            100, 200, 21, 16, 21,
            100, 200, 27, 11, 19, 
            100, 200, 22, 10, 26,
            100, 200, 16,  8, 24
    };

    public byte flags = 0;

    public static byte[] signs = { 0, 1, -1 };

    public boolean[] learned;
    public byte[] slotA = { 0, 0 };
    public byte[] slotB = { 0, 0 };
    public short idx; 
    public short nextIdx;
    public byte[] buffer;

    public UnitStats() {
        idx = 0;
        nextIdx = 1;
        buffer = new byte[2];
        
    }

    /**
     * levels holds 5 bytes per slot. id selects slot 0..4, and 33 is treated as 0. When resetGrowth
     * is 1, defaultGrowth is reset to its initial rows before use.
     */
    public final void computeStats(byte[] levels, int id, int resetGrowth) {
        int slot;
        // upgradeModel gives both the growth row and which of the slot's five level bytes is read.
        // Slots 1 and 2 swap, and the other slots map to themselves.
        byte[] upgradeModel = {
                0, 2, 1, 3, 4 
        };
        if ( id == 33 )
            id = 0;
        
        if ( resetGrowth == 1) {                        
            defaultGrowth = new short[] {       
                    100, 200, 19, 13, 24,       
                    100, 200, 21, 16, 21,
                    100, 200, 27, 11, 19,       
                    100, 200, 22, 10, 26,
                    100, 200, 16,  8, 24 
            };  
            
        }           
        
        slot = id;
        col = upgradeModel[slot];
        
        statTable = null;
        // Each row holds the base HP, MP, attack, defense and speed for one slot. The speed column
        // is zero in every row, so the level adds nothing to spdFinal.
        statTable = new int[] {  
                640, 540, 40, 45, 0,  
                800, 390, 50, 40, 0,
                580, 550, 35, 50, 0,  
                530, 620, 45, 35, 0,
                420, 800, 30, 30, 0    
        };
        
        baseHp = statTable[slot * 5 + 0];
        baseMp = statTable[slot * 5 + 1];
        baseAtk = statTable[slot * 5 + 2];
        baseDef = statTable[slot * 5 + 3];
        baseSpd = statTable[slot * 5 + 4];

        // The growth row is chosen through upgradeModel, not slot, so slot 1 reads row 2. Example:
        // slot 0 with levels 3 gives 100 + 640/10*3 = 292. The short cast cuts the result to 16
        // bits.
        currentHp = (short) (defaultGrowth[upgradeModel[slot] * 5 + 0] + baseHp / 10
                * levels[slot * 5 + upgradeModel[slot]]);
        hpFinal = currentHp;
        currentMp = (short) (defaultGrowth[upgradeModel[slot] * 5 + 1] + baseMp / 10
                * levels[slot * 5 + upgradeModel[slot]]);
        mpFinal = currentMp;
        // Example for slot 0 at level 3: attack 19 + 40*3*10/100 = 31, defense 13 + 45*3*10/100 =
        // 26, and speed stays 24.
        attack = defaultGrowth[upgradeModel[slot] * 5 + 2] + baseAtk
                * levels[slot * 5 + upgradeModel[slot]] * 10 / 100;
        defense = defaultGrowth[upgradeModel[slot] * 5 + 3] + baseDef
                * levels[slot * 5 + upgradeModel[slot]] * 10 / 100;
        spdFinal = defaultGrowth[upgradeModel[slot] * 5 + 4] + baseSpd
                * levels[slot * 5 + upgradeModel[slot]] * 10 / 100;

        // Equipment takes four entries per slot, and roleAttrs takes 82 per slot. hpCur is
        // attribute 51, plus column 4 of the first equipped item when there is one.
        if (screen.PartyData.equipSlots[slot * 4] != -1) {
            hpCur = screen.GameData.itemStats[screen.PartyData.equipSlots[slot * 4]][4] + screen.PartyData.roleAttrs[slot * 82 + 51];
        }
        else {
            hpCur = screen.PartyData.roleAttrs[slot * 82 + 51];
        }
                
        if (screen.PartyData.equipSlots[slot * 4 + 1] != -1) {
            // mpCur comes only from the second equipped item's column 5 plus attribute 73. It is
            // zero when that entry is empty.
            mpCur = screen.GameData.itemStats[screen.PartyData.equipSlots[slot * 4 + 1]][5];
            mpCur += screen.PartyData.roleAttrs[slot * 82 + 73];
        }
        else {
            mpCur = 0;
        }
        
        if ( 0 != screen.PartyData.roleAttrs[slot * 82 + 59] ) {
                        
            // Attribute 59 moves points from defense to attack. Example: 5 raises attack by 5 and
            // lowers defense by 5.
            attack += screen.PartyData.roleAttrs[slot * 82 + 59];
            defense -= screen.PartyData.roleAttrs[slot * 82 + 59];

        }
            
        for (int loop = 0; loop < 4; loop++) {
            if (screen.PartyData.equipSlots[slot * 4 + loop] == -1) {
                continue;
            }
            // The itemStats columns are read as 0 attack, 1 defense, 2 HP and 3 MP. The HP and MP
            // values go into both the current and final totals.
            currentHp += screen.GameData.itemStats[screen.PartyData.equipSlots[slot * 4 + loop]][2];
            hpFinal += screen.GameData.itemStats[screen.PartyData.equipSlots[slot * 4 + loop]][2];
            currentMp += screen.GameData.itemStats[screen.PartyData.equipSlots[slot * 4 + loop]][3];
            mpFinal += screen.GameData.itemStats[screen.PartyData.equipSlots[slot * 4 + loop]][3];
            attack += screen.GameData.itemStats[screen.PartyData.equipSlots[slot * 4 + loop]][0];
            defense += screen.GameData.itemStats[screen.PartyData.equipSlots[slot * 4 + loop]][1];
            // Only the second entry gets extra defense, a percentage from attribute 75. Example:
            // item defense 20 and value 50 add 10.
            if ( loop == 1 )
                defense += screen.PartyData.roleAttrs[slot * 82 + 75] * screen.GameData.itemStats[screen.PartyData.equipSlots[slot * 4 + loop]][1] / 100;
        }

        //======for equip table ====
        for (byte loop = 0; loop < 3; loop++) {
            if ( screen.PartyData.equipSlots[slot * 4 + loop] == -1 )
                continue;
            // loadTable rebuilds the whole table on each pass with the same arguments. Each
            // equipped item then reads its own row: 0 attack, 1 defense, 2 HP and 3 MP.
            loadTable(screen.PartyData.enchantTable, slot);
            currentHp += screen.GameData.enchantBonusTable[screen.PartyData.equipSlots[slot * 4 + loop]][2];
            hpFinal += screen.GameData.enchantBonusTable[screen.PartyData.equipSlots[slot * 4 + loop]][2];
            currentMp += screen.GameData.enchantBonusTable[screen.PartyData.equipSlots[slot * 4 + loop]][3];
            mpFinal += screen.GameData.enchantBonusTable[screen.PartyData.equipSlots[slot * 4 + loop]][3];
            attack += screen.GameData.enchantBonusTable[screen.PartyData.equipSlots[slot * 4 + loop]][0];
            defense += screen.GameData.enchantBonusTable[screen.PartyData.equipSlots[slot * 4 + loop]][1];
        }

        // Fourth-slot item ids start at 53, so ringBonusTable is indexed by id minus 53.
        if (screen.PartyData.equipSlots[slot * 4 + 3] != -1) {
            applyEquip(screen.PartyData.accessoryTable, slot);
            // Each ring column is multiplied by its accessoryFactor. Columns 0 to 4 feed HP, MP,
            // attack, defense and speed in turn.
            currentHp += screen.GameData.ringBonusTable[screen.PartyData.equipSlots[slot * 4 + 3] - 53][0] * screen.PartyData.accessoryFactor(0);
            hpFinal += screen.GameData.ringBonusTable[screen.PartyData.equipSlots[slot * 4 + 3] - 53][0] * screen.PartyData.accessoryFactor(0);
            currentMp += screen.GameData.ringBonusTable[screen.PartyData.equipSlots[slot * 4 + 3] - 53][1] * screen.PartyData.accessoryFactor(1);
            mpFinal += screen.GameData.ringBonusTable[screen.PartyData.equipSlots[slot * 4 + 3] - 53][1] * screen.PartyData.accessoryFactor(1);
            attack += screen.GameData.ringBonusTable[screen.PartyData.equipSlots[slot * 4 + 3] - 53][2] * screen.PartyData.accessoryFactor(2);
            defense += screen.GameData.ringBonusTable[screen.PartyData.equipSlots[slot * 4 + 3] - 53][3] * screen.PartyData.accessoryFactor(3);
            spdFinal += screen.GameData.ringBonusTable[screen.PartyData.equipSlots[slot * 4 + 3] - 53][4] * screen.PartyData.accessoryFactor(4);
        }
        // currentHp gets its percentage from hpFinal before hpFinal grows, so both rise by the same
        // amount. Example: hpFinal 300 and value 10 add 30 to each.
        currentHp += (screen.PartyData.roleAttrs[slot * 82 + 48]) * hpFinal / 100;
        hpFinal += (screen.PartyData.roleAttrs[slot * 82 + 48]) * hpFinal / 100;
        currentMp += (screen.PartyData.roleAttrs[slot * 82 + 49]) * mpFinal / 100;
        mpFinal += (screen.PartyData.roleAttrs[slot * 82 + 49]) * mpFinal / 100;
        // These percentages compound, because each one is taken from the attack already raised.
        // Example: 100 with two bonuses of 10 becomes 110 and then 121.
        attack += (screen.PartyData.roleAttrs[slot * 82 + 52]) * attack / 100;
        attack += (screen.PartyData.roleAttrs[slot * 82 + 54]) * attack / 100;
        attack += (screen.PartyData.roleAttrs[slot * 82 + 53]) * attack / 100;
        attack += (screen.PartyData.roleAttrs[slot * 82 + 55]) * attack / 100;
        attack += (screen.PartyData.roleAttrs[slot * 82 + 56]) * attack / 100;
        attack += (screen.PartyData.roleAttrs[slot * 82 + 74]) * attack / 100;
        defense += (screen.PartyData.roleAttrs[slot * 82 + 50]) * defense / 100;

        // Attribute 46 is added to speed as a flat amount, not a percentage.
        spdFinal += (screen.PartyData.roleAttrs[slot * 82 + 46]);
        if (hpCap != -1)
        {
            // With a cap, current HP becomes the smaller of the cap and hpFinal. Example: a cap of
            // 500 and hpFinal 420 give 420.
            currentHp = hpCap;
            if (currentHp > hpFinal)
                currentHp = hpFinal;
        } else {
            currentHp = hpFinal;
        }
        if (mpCap != -1)
        {
            currentMp = mpCap;
            if (currentMp > mpFinal)
                currentMp = mpFinal;
        } else {
            currentMp = mpFinal;
        }

        // Speed alone decides the tier, and it is computed after all equipment and modifiers.
        tier = tierOf(spdFinal);
    }

    /**
     * 为装备设置初始属性
     */
    public static void applyEquip(byte[] accessoryTable, int slot) {

        // The table holds four bytes per slot: item id, first attribute, second attribute and
        // points. An id of -2 or below 53 returns early and leaves the previous ringBonusTable as
        // it was.
        if ( -2 == accessoryTable[0 + (slot << 2)]) {
            return;
        } else if ( accessoryTable[0 + (slot << 2)] < 53 ) {
            return;
        } else {
            // The table is rebuilt with zeros, so only this slot's ring has nonzero values. The
            // rows cover ids 53 through 57.
            screen.GameData.ringBonusTable = new int[][] {
                    {0,0,0,0,0},{0,0,0,0,0},{0,0,0,0,0},{0,0,0,0,0},{0,0,0,0,0}
            };
            byte equipId = (byte) (accessoryTable[0 + (slot << 2)]-53);  
            byte firstAttr = accessoryTable[1 + (slot << 2)]; 
            byte secondAttr = accessoryTable[2 + (slot << 2)];
            byte points = accessoryTable[3 + (slot << 2)];  

            // If both indexes match, that column gets the points. If they differ, the second column
            // gets ringPointTotals minus the points, which splits the total between the two.
            if ( firstAttr == secondAttr ) {
                screen.GameData.ringBonusTable[equipId][firstAttr] = points;
            } else {
                screen.GameData.ringBonusTable[equipId][firstAttr] = points;
                // Example: a total of 10 and points of 6 put 6 in the first column and 4 in the
                // second.
                screen.GameData.ringBonusTable[equipId][secondAttr] = screen.GameData.ringPointTotals[equipId] - points;
            }
        }
    }

    /**
     * enchantTable holds 12 shorts per slot as three entries of attr, gain, rate and kind. An attr
     * of -2 skips its entry. The table is reallocated as 53 zeroed rows on every call.
     */
    public static void loadTable(short[] enchantTable, int slot){
        
        byte attr;  
        short gain; 
        short rate;
        short kind; 
        
        screen.GameData.enchantBonusTable = null;
        screen.GameData.enchantBonusTable = new int[53][5];  

        for(byte loop = 0; loop < 3; loop++) {
            // Entry loop of a slot starts at slot*12 + loop*4. Example: slot 1, entry 2 starts at
            // 20.
            attr = (byte) enchantTable[0 + loop*4 + slot*12];  

            if ( attr == -2 ) 
                continue;
            gain = enchantTable[1 + loop*4 + slot*12];      
            rate = enchantTable[2 + loop*4 + slot*12];
            kind = enchantTable[3 + loop*4 + slot*12];  

            // Attributes 0 to 40 set column 0 gain and column 4 rate, and 41 to 46 set only column
            // 1. For 47 to 52, column 1 gets the gain and the rate goes to column 2 when kind is 0
            // or to column 3 otherwise. Anything above 52 is ignored.
            if ( attr <= 40 ) {
                screen.GameData.enchantBonusTable[attr][0] = gain;
                screen.GameData.enchantBonusTable[attr][4] = rate;
            } else if ( attr <= 46 ){
                screen.GameData.enchantBonusTable[attr][1] = gain;
            } else if ( attr <= 52) {   
                screen.GameData.enchantBonusTable[attr][1] = gain;
                if ( kind == 0 ) {
                    screen.GameData.enchantBonusTable[attr][2] = rate;
                } else {
                    screen.GameData.enchantBonusTable[attr][3] = rate;
                }
            }
        }
    }

    /**
     * 按数值区间换算等级，每 5 点一级，最高 8 级。
     * @param e
     * @return
     */
    public static short tierOf(int e) {
        int a = 0;
        // Example: 23 gives 4 and 40 or more gives 8. Values below 5, including negatives, give 0.
        if (e >= 5 && e <= 9) {
            a = 1;
        } else if (e >= 10 && e <= 14) {
            a = 2;
        } else if (e >= 15 && e <= 19) {
            a = 3;
        } else if (e >= 20 && e <= 24) {
            a = 4;
        } else if (e >= 25 && e <= 29) {
            a = 5;
        } else if (e >= 30 && e <= 34) {
            a = 6;
        } else if (e >= 35 && e <= 39) {
            a = 7;
        } else if (e >= 40) {
            a = 8;
        }

        return (short) a;
    }
}
