/*
 * Draws and drives the in-game menu pages over the scene, reading and writing the shared
 * GameRenderer state. page picks the page, selectedIndex and cursor pick the row, and subIndex
 * picks the hero or shop. Every update and render rebuilds the page list through list, which also
 * fills a parallel goods vector. The fire key passes the selected goods entry to buy, equip, learn
 * or forge, which change gold, item lists, skill levels or PartyData; equip and learn then call
 * refreshAll. A failed action opens a type-3 overlay message and changes nothing. The clear key
 * hands control back to the scene at state 9, and the confirm key opens the store at state 146.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import screen.GameCanvas;
import screen.GameData;
import screen.GameRenderer;
import screen.PartyData;
import screen.Scene;

/**
 * 游戏内菜单界面：页1结局，2世界地图，3任务，4道具，5天赋，6锻造，11城镇商店
 */
public final class AboutScreen extends Scene
{
    //每屏列表行数
    private static final int ROWS = 11;
    /**
     * Indexed by page. Pages 1 and 3 get a chapter suffix in render, and page 11 uses shopNames
     * instead.
     */
    private static final String[] titles = {"", "", "世界地图", "任务", "道具", "天赋", "锻造"};
    //城镇商店（subIndex 0..4）
    private static final String[] shopNames = {"武器店", "防具店", "道具店", "饰品店", "锻造店"};
    //各商店的货物：{种类(0药品 1材料 2装备), 装备类型下限, 上限}
    private static final byte[][] shops = {{2, 0, 4}, {2, 5, 6}, {0}, {2, 7, 7}, {1}};
    //结局页渐变的帧数
    private int fade = 0;
    //任务文字
    private Context questBox;
    /**
     * The questId that the current questBox was built for; the initial -1 forces the first build.
     */
    private int shownQuest = -1;

    public AboutScreen(GameCanvas owner)
    {
        canvas = owner;
    }

    /**
     * 结局页：渐变10帧后设置fadeDone，回到场景后剧情继续
     */
    public void tick()
    {
        GameRenderer r = canvas.sounds;
        // Counts only while the ending page has a fade running, and the tenth tick ends it.
        if(r.page == 1 && r.fadeState == 1 && ++fade >= 10)
        {
            fade = 0;
            r.fadeState = 0;
            r.fadeDone = true;
        }
    }

    public void update()
    {
        GameRenderer r = canvas.sounds;
        // -100 means no pending key; it is set again at the end of the method so that each key is
        // handled once.
        if(keyInput == -100)
        {
            return;
        }
        // Overlay mode 5 swallows keys until sceneDone is set, after which a key hides it.
        if(canvas.overlay.mode == 5)
        {
            //提示框显示完后按键关闭
            if(r.sceneDone)
            {
                canvas.overlay.mode = -1;
            }
        }
        else if(r.page == 1)
        {
            //结局页：右软键（-7）继续剧情，结局4回到主界面
            if(GameCanvas.isClearKey(keyInput) && r.fadeDone && r.endMode == 4)
            {
                canvas.gameScreen.toTitle();
            }
            else if(GameCanvas.isClearKey(keyInput) && r.fadeDone)
            {
                canvas.setState(9);
            }
        }
        else if(GameCanvas.isClearKey(keyInput))
        {
            canvas.setState(9);
            // Returning to the scene also releases the hero from state 2, which was set when the
            // menu opened.
            canvas.gameScreen.heroes[0].state = 0;
        }
        else if(GameCanvas.isConfirmKey(keyInput))
        {
            //左软键：商城，返回时回到本页
            r.setReturnScreen(8);
            canvas.setState(146);
            canvas.shopScreen.saveState();
            // needsReload 1 requests flush, which reloads the UI set and clears the flag.
            r.page = 0;
            r.needsReload = 1;
        }
        else
        {
            // goods stays empty for pages 2 and 3, so fire does nothing there. Building the list
            // also rescrolls cursor.
            Vector goods = new Vector();
            Vector list = list(goods);
            if(GameCanvas.isUpKey(keyInput) && r.selectedIndex > 0)
            {
                r.selectedIndex--;
            }
            else if(GameCanvas.isDownKey(keyInput) && r.selectedIndex < list.size() - 1)
            {
                r.selectedIndex++;
            }
            else if((r.page == 4 || r.page == 5) && (GameCanvas.isLeftKey(keyInput) || GameCanvas.isRightKey(keyInput)))
            {
                //道具页、天赋页：左右键换角色
                r.subIndex = (r.subIndex + (GameCanvas.isLeftKey(keyInput) ? 4 : 1)) % 5;
                r.selectedIndex = r.page == 4 ? r.selectedIndex : 0;
            }
            else if(GameCanvas.isFireKey(keyInput) && r.selectedIndex < goods.size())
            {
                //确定键：商店购买，道具页装备，天赋页升级，锻造页锻造
                int[] g = (int[]) goods.elementAt(r.selectedIndex);
                // On page 4, potion and material rows hold null in goods, so only equipment rows
                // reach equip.
                if(r.page == 11)
                {
                    buy(g);
                }
                else if(r.page == 4 && g != null)
                {
                    equip(g);
                }
                else if(r.page == 5)
                {
                    learn(g[0], g[1]);
                }
                else if(r.page == 6)
                {
                    forge(g[0]);
                }
            }
        }
        keyInput = -100;
    }

    /**
     * 用金币购买一件货物，金币不够时提示
     */
    private void buy(int[] item)
    {
        GameRenderer r = canvas.sounds;
        // The price is item[2]; when gold is short, nothing is deducted.
        if(r.balances[0] < item[2])
        {
            canvas.overlay = new Context(canvas, (byte) 3, "<1  金币不足，不能购买 >");
            return;
        }
        r.balances[0] -= item[2];
        // A ring is recognised by equipTypes being 7. It gets two randomInRange(0, 4) attribute
        // picks and a point roll bounded by ringPointTotals, which is indexed from equipment id
        // 53.
        if(item[0] == 2 && GameData.equipTypes[item[1]] == 7)
        {
            //戒指：随机两种属性和第一种属性的点数
            ImageDrawer.addRecord(r.itemLists[2], item[1], ImageDrawer.randomInRange(0, 4), ImageDrawer.randomInRange(0, 4), ImageDrawer.randomInRange(0, GameData.ringPointTotals[item[1] - 53]), -1);
        }
        else if(item[0] == 2)
        {
            ImageDrawer.addEntry(r.itemLists[2], item[1]);
        }
        else
        {
            // Potions and materials stack: kind 0 or 1 selects itemLists[kind], and the count for
            // this id rises by one.
            ImageDrawer.accumulateValue(r.itemLists[item[0]], item[1], 1);
        }
    }

    /**
     * 道具页：装备背包里的一件装备，武器给用这类武器的角色，盾、铠甲、戒指给左右键选的角色；换下的装备回到背包
     */
    private void equip(int[] e)
    {
        GameRenderer r = canvas.sounds;
        int type = GameData.equipTypes[e[0]];
        // Weapon types 0..4 use slot 0, type 5 uses slot 1, 6 uses slot 2 and 7 uses slot 3; any
        // type above 7 is refused below.
        int slot = type < 5 ? 0 : type - 4;
        int h = r.subIndex;
        if(type > 7)
        {
            return;
        }
        // A weapon goes to the last hero whose col equals its type; if no hero matches, the
        // selected hero gets it.
        for(int i = 0; type < 5 && i < 5; i++)
        {
            if(canvas.gameScreen.heroes[i].col == type)
            {
                h = i;
            }
        }
        int at = h << 2;
        // For a ring, old is the full four-value record currently worn, so swapping rings returns
        // it with its rolled attributes. Other types go back to the bag as {id, 0, 0, 0}.
        int[] old = {PartyData.equipSlots[at + slot], PartyData.accessoryTable[at + 1], PartyData.accessoryTable[at + 2], PartyData.accessoryTable[at + 3]};
        // goods holds the same array that is stored in itemLists[2], and int[] equality is
        // identity, so removeElement finds this exact record.
        r.itemLists[2].removeElement(e);
        // -1 marks an empty slot, in which case nothing goes back to the bag.
        if(old[0] != -1)
        {
            r.itemLists[2].addElement(slot == 3 ? old : new int[] {old[0], 0, 0, 0});
        }
        PartyData.equipSlots[at + slot] = (byte) e[0];
        for(int j = 0; slot == 3 && j < 4; j++)
        {
            //戒指的编号、两种属性和点数，UnitStats.applyEquip读取
            PartyData.accessoryTable[at + j] = (byte) e[j];
        }
        r.refreshAll();
    }

    /**
     * 天赋页：技能（at为它在progress里的位置）用技能点、天赋（at为-1）用天赋点升一级
     */
    private void learn(int id, int at)
    {
        GameRenderer r = canvas.sounds;
        int h = r.subIndex;
        // Example: hero 3 spends scores[6] for a skill or scores[7] for a talent.
        int point = (h << 1) + (at < 0 ? 1 : 0);
        int lv = at < 0 ? talentLevel(h, id) : r.progress[at];
        // The cap is the last index of the damage row; for example, a 6-entry row stops at level
        // 5.
        if(lv >= GameData.skillDamageTable[id].length - 1)
        {
            canvas.overlay = new Context(canvas, (byte) 3, "<1  已到最高等级 >");
        }
        else if(r.scores[point] <= 0)
        {
            canvas.overlay = new Context(canvas, (byte) 3, at < 0 ? "<1  天赋点不足 >" : "<1  技能点不足 >");
        }
        else
        {
            r.scores[point]--;
            if(at < 0)
            {
                // A talent stores the effect value itself rather than a level, so raising it
                // writes the next table entry.
                PartyData.roleAttrs[h * 82 + id] = GameData.skillDamageTable[id][lv + 1];
            }
            else
            {
                r.progress[at]++;
            }
            r.refreshAll();
        }
    }

    /**
     * 天赋等级：天赋效果值在伤害表该行的位置
     */
    private static int talentLevel(int h, int id)
    {
        // Scans down from the top level for the entry equal to the stored value. Example: row {0,
        // 3, 6} with a stored 3 gives level 1, and a value with no match ends at 0.
        int lv = GameData.skillDamageTable[id].length - 1;
        while(lv > 0 && GameData.skillDamageTable[id][lv] != PartyData.roleAttrs[h * 82 + id])
        {
            lv--;
        }
        return lv;
    }

    /**
     * 锻造页：用配方的两种材料做出装备放进背包，材料不够时提示
     */
    private void forge(int id)
    {
        Vector materials = canvas.sounds.itemLists[1];
        // Both materials are checked before either is consumed, so a shortfall in the second never
        // spends the first.
        for(int j = 0; j < 2; j++)
        {
            // Recipe i uses entries 2i and 2i+1 of forgeMaterialIds and forgeMaterialCounts.
            if(ImageDrawer.getValue(materials, GameData.forgeMaterialIds[(id << 1) + j]) < GameData.forgeMaterialCounts[(id << 1) + j])
            {
                canvas.overlay = new Context(canvas, (byte) 3, "<1  材料不足，不能锻造 >");
                return;
            }
        }
        for(int j = 0; j < 2; j++)
        {
            ImageDrawer.subtractValue(materials, GameData.forgeMaterialIds[(id << 1) + j], GameData.forgeMaterialCounts[(id << 1) + j]);
        }
        ImageDrawer.addEntry(canvas.sounds.itemLists[2], id);
    }

    /**
     * 技能、天赋说明：各段文字之间填入该等级（没学时1级）的数值
     */
    private static String effect(int id, int lv)
    {
        short[] v = GameData.skillDamageTable[id];
        String[] d = GameData.skillDescriptions[id];
        StringBuffer s = new StringBuffer(d[0]);
        for(int i = 1; i < d.length; i++)
        {
            // Level 0 shows the level-1 value unless the row has only one entry. Example: with d =
            // {a, b, c} and level 2, the text is a + v[2] + b + v[2] + c.
            s.append(v[lv > 0 || v.length == 1 ? lv : 1]).append(d[i]);
        }
        return s.toString();
    }

    //列表顶端：道具页上面有角色的装备，天赋页、锻造页有点数或材料
    private int top()
    {
        int p = canvas.sounds.page;
        return p == 4 ? 84 : p == 5 || p == 6 ? 66 : 50;
    }

    //每屏列表行数：列表从顶端到说明文字之上
    private int rows()
    {
        // Each 18 px that the top sits below the base of 50 costs one row. Page 4 starts at 84,
        // and (84 - 50) / 18 = 1 leaves 10 rows ending at y 264, just above the description at
        // 266. Pages 5 and 6 lose none, since 16 / 18 = 0.
        return ROWS - (top() - 50) / 18;
    }

    private static String name(int kind, int id)
    {
        return kind == 0 ? GameData.potionNames[id] : kind == 1 ? GameData.materialNames[id] : GameData.equipmentNames[id];
    }

    /**
     * 物品说明：药品、材料用说明文字，装备用属性文字和数值
     */
    private static String describe(int kind, int id)
    {
        if(kind < 2)
        {
            return kind == 0 ? GameData.potionDescriptions[id] : GameData.forgeDescriptions[id];
        }
        String[] t = GameData.itemAttributeText[id];
        // A three-part text shows two sums, stats 0 + 1 and stats 4 + 5. Otherwise the second part
        // is either fixed text or, when it is empty, stat 1.
        if(t.length == 3)
        {
            return t[0] + (GameData.itemStats[id][0] + GameData.itemStats[id][1]) + " " + t[1] + (GameData.itemStats[id][4] + GameData.itemStats[id][5]) + t[2];
        }
        return t[0] + (t[1].length() == 0 ? "" + GameData.itemStats[id][1] : t[1]);
    }

    /**
     * 当前页的列表，每行{名字, 说明}；与列表平行的goods：商店页{种类, 编号, 价格}，道具页装备的记录（其余为null），
     * 天赋页{技能编号, progress位置或-1}，锻造页{装备编号}
     */
    private Vector list(Vector goods)
    {
        GameRenderer r = canvas.sounds;
        Vector list = new Vector();
        if(r.page == 2)
        {
            for(int i = 0; i < GameData.mapNames.length; i++)
            {
                list.addElement(new String[] {GameData.mapNames[i] + (i == canvas.gameScreen.currentMap ? "  <当前>" : ""), ""});
            }
        }
        else if(r.page == 4)
        {
            for(int k = 0; k < 3; k++)
            {
                for(int i = 0; i < r.itemLists[k].size(); i++)
                {
                    int[] e = (int[]) r.itemLists[k].elementAt(i);
                    goods.addElement(k == 2 ? e : null);
                    list.addElement(new String[] {name(k, e[0]) + (k < 2 ? "  x" + e[1] : ""), describe(k, e[0])});
                }
            }
        }
        else if(r.page == 5)
        {
            //角色武器类型的主动技能（等级在progress里每人16格），然后是人人都有的天赋42..81
            int h = r.subIndex;
            int k = canvas.gameScreen.heroes[h].col;
            // Walks the weapon type's active range, jumps from its last id to 42, and continues to
            // 81. Example: range 10..13 yields 10, 11, 12, 13, 42, 43, ..., 81. Only active ids
            // get a progress slot; talents carry -1.
            for(int i = GameData.skillIdRanges[k << 1]; i < 82; i = i == GameData.skillIdRanges[(k << 1) + 1] ? 42 : i + 1)
            {
                int at = i < 42 ? GameRenderer.skillAt(h, k, i) : -1;
                int lv = at < 0 ? talentLevel(h, i) : r.progress[at];
                goods.addElement(new int[] {i, at});
                list.addElement(new String[] {GameData.skillNames[i] + "  " + lv + "级", effect(i, lv)});
            }
        }
        else if(r.page == 6)
        {
            //装备0..52的配方：两种材料和数量
            for(int i = 0; i < 53; i++)
            {
                StringBuffer need = new StringBuffer("需要");
                for(int j = 0; j < 2; j++)
                {
                    need.append(GameData.materialNames[GameData.forgeMaterialIds[(i << 1) + j]]).append("x").append(GameData.forgeMaterialCounts[(i << 1) + j]).append(j == 0 ? "、" : "。");
                }
                goods.addElement(new int[] {i});
                list.addElement(new String[] {GameData.equipmentNames[i], need + describe(2, i)});
            }
        }
        else if(r.page == 11)
        {
            byte[] s = shops[r.subIndex];
            int n = s[0] == 0 ? GameData.potionNames.length : s[0] == 1 ? GameData.materialNames.length : GameData.equipmentNames.length;
            for(int i = 0; i < n; i++)
            {
                //价格为1的神器和事件道具不卖
                int price = s[0] == 0 ? GameData.potionPrices[i] : s[0] == 1 ? GameData.materialPrices[i] : GameData.shopPrices[i];
                // Kinds 0 and 1 list every entry. Equipment needs a price above 1 and a type
                // within the shop's inclusive bounds; for example, the weapon shop takes types
                // 0..4. Short-circuiting means the one-element potion and material rows of shops
                // are never read past index 0.
                if(s[0] < 2 || price > 1 && GameData.equipTypes[i] >= s[1] && GameData.equipTypes[i] <= s[2])
                {
                    goods.addElement(new int[] {s[0], i, price});
                    list.addElement(new String[] {name(s[0], i) + "  " + price + "金", describe(s[0], i)});
                }
            }
        }
        //让选中行留在屏幕内
        int rows = rows();
        // Example: with 11 visible rows, cursor 0 and selection 12, cursor moves to 2. A selection
        // above cursor pulls cursor up to it.
        if(r.cursor > r.selectedIndex)
        {
            r.cursor = r.selectedIndex;
        }
        else if(r.selectedIndex >= r.cursor + rows)
        {
            r.cursor = r.selectedIndex - rows + 1;
        }
        return list;
    }

    public void render(Graphics g)
    {
        GameRenderer r = canvas.sounds;
        Vector list = list(new Vector());
        // During the fade the background is 0x010204 times n, which keeps the channel ratio. n
        // runs from 0 to 16; for example, fade 5 gives n 8 and 0x081020, and the steady colour is
        // 0x102040.
        boolean fading = r.page == 1 && r.fadeState == 1;
        //结局页渐变：背景由黑变蓝
        g.setColor(0x010204 * (fading ? fade * 16 / 10 : 16));
        g.fillRect(0, 0, 240, 320);
        if(fading)
        {
            return;
        }
        r.drawPanel(g, 4, 4, 232, 22, 4, 4);
        g.setColor(0xffff00);
        String title = r.page == 11 ? shopNames[r.subIndex] : titles[r.page];
        // Pages 1 and 3 show the current quest. The text box is rebuilt only when questId changes,
        // so its scroll state persists between frames.
        if(r.page == 1 || r.page == 3)
        {
            title += " 第" + GameData.chapterNumbers[r.questId] + "章";
            if(questBox == null || shownQuest != r.questId)
            {
                questBox = new Context(canvas, GameData.questDialogs[r.questId], 0, 36, 280, 5);
                shownQuest = r.questId;
            }
            g.setColor(0xf0e0b0);
            g.fillRect(4, 36, 232, 100);
            questBox.drawScrolling(g, 0, 2);
            g.setColor(0xffff00);
        }
        g.drawString(title, 120, 8, Graphics.TOP | Graphics.HCENTER);
        int top = top();
        g.setColor(0xffffff);
        if(r.page == 4 || r.page == 11)
        {
            g.drawString("金币 " + r.balances[0], 10, 30, Graphics.TOP | Graphics.LEFT);
        }
        if(r.page == 4)
        {
            //道具页：左右键选的角色穿戴的武器、盾、铠甲、戒指
            int h = r.subIndex;
            g.drawString("< " + GameData.heroNames[h] + " >", 230, 30, Graphics.TOP | Graphics.RIGHT);
            for(int j = 0; j < 4; j++)
            {
                int id = PartyData.equipSlots[(h << 2) + j];
                // The slots form a 2 by 2 grid: j & 1 picks the column (x 10 or 125) and j >> 1
                // picks the row (y 48 or 64).
                g.drawString(id < 0 ? "-" : GameData.equipmentNames[id], 10 + (j & 1) * 115, 48 + (j >> 1) * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if(r.page == 6)
        {
            //锻造页：拥有的材料
            for(int i = 0; i < GameData.materialNames.length; i++)
            {
                // Three materials per row, 78 px apart, with 16 px between rows.
                g.drawString(GameData.materialNames[i] + " " + ImageDrawer.getValue(r.itemLists[1], i), 4 + i % 3 * 78, 30 + i / 3 * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if(r.page == 5)
        {
            //天赋页：角色等级、天赋等级和两种点数
            int h = r.subIndex;
            int col = canvas.gameScreen.heroes[h].col;
            // levels holds five bytes per hero. The header shows the byte at the weapon-type
            // column and the one after it, wrapping after index 4.
            g.drawString("< " + GameData.heroNames[h] + "  等级" + r.levels[h * 5 + col] + "  天赋" + r.levels[h * 5 + (col + 1) % 5] + " >", 10, 30, Graphics.TOP | Graphics.LEFT);
            g.drawString("技能点 " + r.scores[h << 1] + "  天赋点 " + r.scores[(h << 1) + 1], 10, 46, Graphics.TOP | Graphics.LEFT);
        }
        // Draws at most rows() entries starting at cursor, 18 px apart. The selected entry sits on
        // a tinted panel in yellow.
        for(int i = r.cursor; i < list.size() && i < r.cursor + rows(); i++)
        {
            int y = top + (i - r.cursor) * 18;
            g.setColor(0xffffff);
            if(i == r.selectedIndex)
            {
                r.drawPanel(g, 4, y - 2, 232, 18, 4, 4);
                g.setColor(0xffff00);
            }
            g.drawString(((String[]) list.elementAt(i))[0], 12, y, Graphics.TOP | Graphics.LEFT);
        }
        if(r.selectedIndex < list.size())
        {
            //选中行的说明
            StringBuffer[] lines = canvas.wrapText(((String[]) list.elementAt(r.selectedIndex))[1], 0);
            // drawLine with base colour 1 lets descriptions use #digit colour changes; only the
            // first two wrapped lines fit above the soft keys.
            for(int i = 0; i < lines.length && i < 2; i++)
            {
                GameRenderer.drawLine(g, lines[i].toString(), 10, 266 + i * 16, 1, 0, 0);
            }
        }
        g.setColor(0xffffff);
        if(r.page != 1)
        {
            g.drawString("商城", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        }
        // On the ending page the right label appears only after the fade is done, and never for
        // ending 4.
        if(r.page != 1 || r.endMode != 4 && r.fadeDone)
        {
            g.drawString(r.page == 1 ? "继续" : "返回", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
