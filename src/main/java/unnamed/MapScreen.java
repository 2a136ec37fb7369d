/*
 * Runs a turn-based battle as a Scene driven by the canvas state id: states 45 and 79 build the
 * units from the party and the queued enemy rows and switch to 21, where tick calls fight each
 * frame while render and update draw the field and read keys. fight fills action gauges and either
 * hands a ready hero to command, so update can collect a choice and targets through aim, or aims
 * an enemy at a random living hero. begin then starts the animation, and act watches the actor's
 * flags so hit applies damage once and the turn ends. actor and ready block fight until they are
 * cleared; units and aimed are shared by all of these steps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import screen.GameCanvas;
import screen.GameData;
import screen.PartyData;
import screen.Scene;

/**
 * 战斗界面
 */
public final class MapScreen extends Scene
{
    public boolean active = false;
    public byte enemyCount = 0;
    public boolean locked = false;

    //战斗单位：前heroCount个是队伍，其后是敌人（0-2前列，3-5后列）
    private Player2[] units;
    /**
     * Boundary of units: indices below heroCount are heroes and the rest are enemies.
     */
    private int heroCount;
    /**
     * One flag per entry of units, read by hit to choose targets and by render to draw the target
     * frame.
     */
    private boolean[] aimed;
    //正在行动的单位；行动槽满、等待指令的角色
    private Player2 actor, ready;
    //技能在武器系中的序号，-1为普通攻击；本次行动是否已造成伤害
    private int skill;
    private boolean dealt;
    //指令：选项（-1攻击，其余为技能序号）、光标、是否在选目标、选中的目标或目标组
    private int[] options;
    /**
     * pick is set to -1 before the first aim so that a step of 1 lands on slot 0.
     */
    private int cursor, pick;
    private boolean picking;
    private Image[] images;
    private short[][][] sprite;

    public MapScreen(GameCanvas owner)
    {
        canvas = owner;
        images = ImageDrawer.loadFrames("/img/b", 0);
        sprite = canvas.sounds.loadSprite(10);
    }

    /**
     * 购买战斗胜利：全队复活
     */
    public void reset()
    {
        // Only heroes are restored; enemies keep their current hp.
        for(int u = 0; u < heroCount; u++)
        {
            units[u].currentHp = units[u].hpFinal;
            units[u].invincible = false;
        }
    }

    public void tick()
    {
        switch(canvas.stateId)
        {
            case 45:
            case 79:
                start();
                canvas.setState(21);
                break;
            case 21:
                fight();
                break;
            case 25:
                win();
                break;
            case 153:
                //放弃购买：战斗失败，回到标题
                active = false;
                canvas.gameScreen.toTitle();
                break;
        }
    }

    /**
     * 按队伍和敌人列表建立战斗单位
     */
    private void start()
    {
        // The first hero's position is saved so that win can put every hero back on that tile.
        GameScreen field = canvas.gameScreen;
        field.savedX = field.heroes[0].posX;
        field.savedY = field.heroes[0].posY;
        heroCount = field.heroes.length;
        // enemyCount must already be set, and the enemies vector must hold at least that many
        // rows, since row u - heroCount is read for each enemy.
        units = new Player2[heroCount + enemyCount];
        aimed = new boolean[units.length];
        for(int u = 0; u < units.length; u++)
        {
            Player2 p = new Player2();
            p.images = new Image[] {images[u < heroCount ? 0 : 1]};
            p.tileIds = p.frames = sprite[0][0];
            p.tileTable = p.frameTable = sprite[1];
            p.cellMap = p.animTable = sprite[2];
            // Sized to the 82-value block copied per rank from roleAttrs; for rank 2, the copy
            // starts at offset 164.
            p.config = new short[82];
            if(u < heroCount)
            {
                //角色：等级属性、装备和天赋；growth为武器系
                p.rank = field.heroes[u].rank;
                p.computeStats(canvas.sounds.levels, p.rank, 1);
                // growth is taken after computeStats and indexes every GameData skill table for
                // this unit.
                p.growth = p.col;
                System.arraycopy(PartyData.roleAttrs, p.rank * 82, p.config, 0, 82);
            }
            else
            {
                //敌人：{怪物, 等级, 0, 首领, a, b, c}
                int[] row = (int[]) canvas.sounds.enemies.elementAt(u - heroCount);
                p.rank = (byte) row[0];
                p.applyLevel(row[1], row[4], row[5]);
                p.kind = 2;
                p.slotB[0] = (byte) row[6];
            }
            p.savedStats = p.snapshotStats();
            p.baseStats = p.snapshotStats();
            p.initFrames(false);
            p.initAnim(false);
            units[u] = p;
        }
        // Clears any turn state left over from an earlier battle.
        actor = ready = null;
        picking = false;
        canvas.music.playTrack(5);
    }

    private void fight()
    {
        int u;
        // Effects tick every frame, even while an action is playing or a command is pending.
        for(u = 0; u < units.length; u++)
        {
            units[u].tickEffects();
        }
        if(actor != null)
        {
            act();
            return;
        }
        if(ready != null)
        {
            return;
        }
        // Heroes are checked before enemies, so if both sides are empty in the same frame, the
        // purchase page opens instead of victory.
        if(left(0, heroCount) == 0)
        {
            //全灭：打开“战斗胜利”购买页
            canvas.sounds.setReturnScreen(21);
            canvas.setState(146);
            canvas.sounds.page = 5;
            canvas.sounds.needsReload = 1;
            locked = true;
            return;
        }
        if(left(heroCount, units.length) == 0)
        {
            win();
            return;
        }
        // Gauges are filled before the scan, so a unit that fills this frame can act in the same
        // frame.
        for(u = 0; u < units.length; u++)
        {
            if(units[u].currentHp > 0 && !units[u].turnReady)
            {
                units[u].fillGauge();
            }
        }
        // The scan runs in index order, so heroes take precedence over enemies that become ready
        // together, and only one unit is dispatched per frame.
        for(u = 0; u < units.length; u++)
        {
            if(units[u].currentHp <= 0 || !units[u].turnReady)
            {
                continue;
            }
            if(u < heroCount)
            {
                command(units[u]);
                return;
            }
            //敌人攻击随机一个活着的角色
            int h;
            // The check at 152 guarantees at least one living hero, so this loop ends.
            do
            {
                h = ImageDrawer.randomInRange(0, heroCount - 1);
            }
            while(units[h].currentHp <= 0);
            for(int k = 0; k < units.length; k++)
            {
                aimed[k] = k == h;
            }
            // Enemies always use the normal attack.
            begin(units[u], -1);
            return;
        }
    }

    private int left(int from, int to)
    {
        int n = 0;
        for(int u = from; u < to; u++)
        {
            n += units[u].currentHp > 0 ? 1 : 0;
        }
        return n;
    }

    /**
     * 行动槽满的角色：攻击和本武器系已学会的技能（辅助技能7、8不列出，9只有1号角色的天神下凡）
     */
    private void command(Player2 p)
    {
        // Slot 0 is the attack; a skill is listed when its config entry at
        // sectionOffsets[growth]+i is nonzero, and hit uses that same value as the damage
        // percentage.
        int[] o = new int[10];
        int n = 1;
        o[0] = -1;
        for(int i = 0; i < GameData.skillActionIds[p.growth].length; i++)
        {
            int f = GameData.skillTargetTypes[p.growth][i];
            if(p.config[GameData.sectionOffsets[p.growth] + i] != 0 && f != 7 && f != 8 && (f != 9 || p.rank == 1))
            {
                o[n++] = i;
            }
        }
        options = new int[n];
        System.arraycopy(o, 0, options, 0, n);
        cursor = 0;
        ready = p;
    }

    /**
     * 移动目标：单体在活着的敌人间切换，其余在formationTable的目标组间切换；9为自己
     */
    private int aim(int step)
    {
        // The normal attack uses formation row 0; a group list whose first entry is -1 means a
        // single target.
        int f = skill < 0 ? 0 : GameData.skillTargetTypes[ready.growth][skill];
        byte[][] groups = GameData.formationTable[f];
        boolean single = groups[0][0] == -1;
        int n = single ? units.length - heroCount : groups.length;
        do
        {
            // Adding n keeps the index non-negative when stepping back: with pick 0, step -1 and n
            // 3, the result is 2. Single targets skip dead enemies; for example, with enemies 3
            // and 4 dead, a step from 2 wraps to 5.
            pick = (pick + step + n) % n;
        }
        while(single && units[heroCount + pick].currentHp <= 0);
        for(int u = 0; u < units.length; u++)
        {
            // Target type 9 aims only at the unit choosing the command.
            aimed[u] = f == 9 ? units[u] == ready : single && u == heroCount + pick;
        }
        for(int k = 0; !single && k < groups[pick].length; k++)
        {
            // Group members past the real enemy count are skipped; for example, back-row slots are
            // ignored when only three enemies exist.
            if(heroCount + groups[pick][k] < units.length)
            {
                aimed[heroCount + groups[pick][k]] = true;
            }
        }
        return f;
    }

    private void begin(Player2 p, int s)
    {
        actor = p;
        skill = s;
        // Stale flags are cleared so that act does not end the new action at once, and dealt is
        // reset to allow one hit.
        dealt = false;
        p.hitFlag = p.needsRedraw = false;
        if(s < 0)
        {
            //普通攻击：序列1起手，之后由advanceFrame按phase推进
            p.setSequence(1);
            p.resetFrameIndex();
            p.clampFrame();
        }
        else
        {
            //技能：武器系的动作，由drawBase推进
            p.setActionId(GameData.skillActionIds[p.growth][s]);
            p.resetAnimIndex();
        }
    }

    /**
     * 行动中：命中标记造成伤害；近战移动结束后再起手；动作结束后一回合结束
     */
    private void act()
    {
        Player2 p = actor;
        if(p.hitFlag)
        {
            p.hitFlag = false;
            hit();
        }
        // When needsRedraw rises while count is 8, sequence 1 restarts instead of ending the turn.
        if(p.needsRedraw && p.count == 8)
        {
            p.needsRedraw = false;
            p.setSequence(1);
            p.clampFrame();
        }
        else if(p.needsRedraw || p.dashing || p.phase == 5)
        {
            // hit runs here as well, so an action whose animation never raised hitFlag still deals
            // damage once; dealt stops it from applying twice.
            hit();
            p.needsRedraw = p.dashing = false;
            p.endTurn();
            actor = null;
        }
    }

    private void hit()
    {
        if(dealt)
        {
            return;
        }
        dealt = true;
        // Example: an adjusted attack of 50 with pct 150 against an adjusted defense of 40 gives
        // 75 - 40 = 35 damage; any result below 1 becomes 1.
        int pct = skill < 0 ? 100 : actor.config[GameData.sectionOffsets[actor.growth] + skill];
        for(int u = 0; u < units.length; u++)
        {
            Player2 t = units[u];
            if(!aimed[u] || t.currentHp <= 0)
            {
                continue;
            }
            // The actor is aimed only through target type 9.
            if(t == actor)
            {
                //天神下凡：按config[22]提升攻防，8号计时结束时tickEffects还原
                t.savedStats = t.snapshotStats();
                System.arraycopy(t.savedStats, 0, t.baseStats, 0, 7);
                t.computeResist();
                t.attack += t.resist[4];
                t.defense += t.resist[5];
                t.addEffect(8, 300);
                continue;
            }
            int d = actor.adjustAttack(actor.attack) * pct / 100 - t.adjustDefense(t.defense);
            t.currentHp -= d < 1 ? 1 : d;
            if(t.currentHp < 0)
            {
                t.currentHp = 0;
            }
            // Sequence 4 plays on every unit that is hit.
            t.setSequence(4);
            t.resetFrameIndex();
            t.clampFrame();
        }
    }

    /**
     * 胜利：回到战斗前的位置，脚本继续
     */
    private void win()
    {
        GameScreen field = canvas.gameScreen;
        for(int i = 0; i < field.heroes.length; i++)
        {
            field.heroes[i].setPosition(field.savedX, field.savedY);
            // Clearing each hero's path stops any leftover movement after the jump back to the
            // saved tile.
            field.heroes[i].path.removeAllElements();
        }
        field.centerCamera();
        active = false;
        canvas.setState(9);
        canvas.music.playTrack(GameData.mapMusicIds[field.currentMap]);
    }

    public void render(Graphics g)
    {
        if(canvas.stateId != 21)
        {
            return;
        }
        g.setColor(0x203040);
        g.fillRect(0, 0, 240, 320);
        for(int u = 0; u < units.length; u++)
        {
            Player2 p = units[u];
            // Heroes stand in a column at x 190, 40 apart from y 50; enemies stand three per
            // column, with columns 50 px apart leftward from x 90. For example, enemy index 4 is
            // drawn at x 40, y 150.
            int x = u < heroCount ? 190 : 90 - (u - heroCount) / 3 * 50;
            int y = u < heroCount ? 50 + u * 40 : 90 + (u - heroCount) % 3 * 60;
            // A unit performing a skill is drawn by drawBase; every other unit advances its own
            // frames here.
            if(p == actor && skill >= 0)
            {
                p.drawBase(g, x, y, p.growth);
            }
            else
            {
                ImageDrawer.drawSpriteFrames(g, p.images, p.tileIds, p.tileTable, p.cellMap[p.count][p.slotIds[0] << 1], x, y, p.slotIds[2]);
                p.advanceFrame(p.slotIds, p.count);
            }
            //生命和行动槽
            g.setColor(0xff0000);
            // The hp bar is 30 px at full hp; the gauge bar is capped at 198, which shows as full.
            g.fillRect(x - 15, y + 2, 30 * p.currentHp / p.hpFinal, 3);
            g.setColor(0xffff00);
            g.fillRect(x - 15, y + 6, 30 * Math.min(p.actionGauge, 198) / 198, 2);
            if(picking && aimed[u])
            {
                g.setColor(0xffffff);
                g.drawRect(x - 12, y - 33, 24, 44);
            }
        }
        if(ready != null)
        {
            canvas.sounds.drawPanel(g, 5, 230, 230, 85, 4, 4);
            // Options are laid out in columns of five, 110 px apart.
            for(int i = 0; i < options.length; i++)
            {
                g.setColor(i == cursor ? 0xffff00 : 0xffffff);
                g.drawString(options[i] < 0 ? "\u653b\u51fb" : GameData.skillNames[GameData.sectionOffsets[ready.growth] + options[i]], 15 + i / 5 * 110, 234 + i % 5 * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * 指令：上下选攻击或技能，确定后左右选目标，再确定行动，返回键取消选目标
     */
    public void update()
    {
        // Keys are ignored unless a hero is waiting for a command.
        if(canvas.stateId != 21 || ready == null)
        {
            return;
        }
        if(!picking && (GameCanvas.isUpKey(keyInput) || GameCanvas.isDownKey(keyInput)))
        {
            // Adding length - 1 moves the cursor up and wraps from the first option to the last.
            cursor = (cursor + (GameCanvas.isUpKey(keyInput) ? options.length - 1 : 1)) % options.length;
        }
        else if(picking && (GameCanvas.isLeftKey(keyInput) || GameCanvas.isRightKey(keyInput)))
        {
            aim(GameCanvas.isLeftKey(keyInput) ? -1 : 1);
        }
        else if(GameCanvas.isClearKey(keyInput))
        {
            // Clear only cancels target selection; the command menu stays open.
            picking = false;
        }
        else if(GameCanvas.isFireKey(keyInput))
        {
            if(!picking)
            {
                skill = options[cursor];
                pick = -1;
            }
            //先选目标，再确定就行动；自身技能直接行动
            picking = !picking && aim(1) != 9;
            if(!picking)
            {
                begin(ready, skill);
                ready = null;
            }
        }
        // The key is consumed so that one press acts only once.
        keyInput = -100;
    }
}
