/*
 * Runs the map scene: a loading sequence that starts a new game or reads the save, followed by the
 * field loop where scripts, walking, talking and random encounters happen. tick advances a
 * 24-frame loading counter and, in state 9, runs the event script runner, sprite actions and
 * camera. update reads keys in priority order: dialog pages, the choice box, the save prompt, then
 * walking, menu keys and talking. heroes[0] leads, and the four others follow its recent
 * positions. The party data lives in GameRenderer and PartyData and is serialised by saveGame and
 * loadGame in one fixed field order, which the two methods must keep in step.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import screen.GameCanvas;
import screen.GameData;
import screen.GameRenderer;
import screen.PartyData;
import screen.SaveData;
import screen.Scene;

/**
 * 游戏场景界面：地图、队伍、NPC和剧情脚本
 */
public final class GameScreen extends Scene
{
    public int currentMap = 0;
    public boolean showProgress = false;
    public int progress = 0;
    /**
     * Five sprites; index 0 is the player-controlled leader. Its state field carries scene modes
     * such as 2 for the menu, 4 for talking, 5 for choices and 7 for the save prompt.
     */
    public AnimatedSprite[] heroes;
    /**
     * NPC groups read from the map file. Each sprite's buffer2 holds its 9 data bytes: [0] and [1]
     * are the tile position, [2] the image, [3] the facing, and [4] equal to 1 means hidden.
     */
    public AnimatedSprite[][] npcs = new AnimatedSprite[0][];
    public byte[] npcRefs = new byte[0];
    public String[] npcNames = new String[0];
    public String speakerName;
    public int talkTarget = -1;
    public int triggerDelay = 0;
    public String[] choices;
    //每张地图2个值：[2m]是否来过，[2m+1]已完成脚本位
    public int[] mapEvents = new int[172];
    public EventScriptRunner eventRunner;
    public int cameraX, cameraY;
    public int mapWidth = 12, mapHeight = 16;
    public int width = 240, height = 320;
    public int nextMap, nextX, nextY, nextDirection;
    public int savedX, savedY;
    public int upgradeHero, upgradeKind;
    public boolean heroHidden = false;
    public int movingNpcGroup = -5, movingNpcIndex = -5;
    public boolean regularView = true;
    /**
     * Frames of screen shake left; render turns it into a horizontal offset of plus or minus 1 px.
     */
    public int shakeTime = 0;
    public boolean overlayEnabled = false;

    private SaveData saveData = new SaveData();
    private Image[] heroImages;
    private Image[] npcImages;
    private short[][][] heroSprite;
    private short[][][] npcSprite;
    private CloudLayer clouds;
    private SplashImage sun;
    private StreakField rain;
    //朝向：0下 1上 2右 -2左
    private static final int[][] steps = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};

    public GameScreen(GameCanvas owner)
    {
        canvas = owner;
        eventRunner = new EventScriptRunner(this);
        // One slot per map (86), matching the two mapEvents entries per map.
        eventRunner.mapPositions = new short[86][];
        GameRenderer r = canvas.sounds;
        heroSprite = r.loadSprite(4);
        npcSprite = r.loadSprite(5);
        heroImages = ImageDrawer.loadFrames("/img/hero", 0);
        npcImages = ImageDrawer.loadFrames("/img/npc", 0);
        clouds = new CloudLayer(canvas);
        sun = new SplashImage();
        rain = new StreakField();
    }

    /**
     * 镜头偏移：让第tile格居中，并限制在地图范围内；地图比屏幕小时居中
     */
    public static int cameraOffset(int tile, int mapTiles, int viewTiles, int halfTiles, int viewPx, int tilePx)
    {
        // Example with 20 px tiles, a 12-tile view and half 6: a 10-tile map centres at (240 -
        // 200) / 2 = 20. On a 20-tile map, tile 3 gives 60 and clamps to 0, tile 10 gives -80 and
        // stays, and tile 18 gives -240 and clamps to 240 - 400 = -160.
        if(mapTiles <= viewTiles)
        {
            return (viewPx - mapTiles * tilePx) / 2;
        }
        int offset = (halfTiles - tile) * tilePx;
        if(offset > 0)
        {
            return 0;
        }
        if(offset < viewPx - mapTiles * tilePx)
        {
            return viewPx - mapTiles * tilePx;
        }
        return offset;
    }

    /**
     * 新游戏：清空进度、技能、装备和任务，队伍回到第一张地图；买过的剧情开启（counters[2]）保留
     */
    private void newGame()
    {
        GameRenderer r = canvas.sounds;
        for(int i = 0; i < mapEvents.length; i++)
        {
            mapEvents[i] = 0;
        }
        eventRunner.mapPositions = new short[86][];
        for(int i = 0; i < 25; i++)
        {
            r.levels[i] = 1;
        }
        for(int i = 0; i < 10; i++)
        {
            r.scores[i] = 0;
        }
        r.balances[0] = 0;
        r.balances[1] = 0;
        for(int i = 0; i < 5; i++)
        {
            r.counters[i] = i == 2 ? r.counters[i] : 0;
        }
        for(int i = 0; i < 3; i++)
        {
            r.itemLists[i].removeAllElements();
        }
        r.progress = new byte[80];
        r.questId = 0;
        PartyData.reset();
        // Heroes are rebuilt after levels are reset to 1, since levels is passed to computeStats.
        createHeroes();
        // Starting point: map 0, tile (5, 8), facing down.
        nextMap = 0;
        nextX = 5;
        nextY = 8;
        nextDirection = 0;
    }

    private void createHeroes()
    {
        heroes = new AnimatedSprite[5];
        for(int i = 0; i < heroes.length; i++)
        {
            heroes[i] = new AnimatedSprite(i);
            // Hero i uses frame image i but shares the hero sprite tables with the others.
            heroes[i].setImages(new Image[] {heroImages[i]}, heroSprite[0][0], heroSprite[1], heroSprite[2], null);
            heroes[i].reset();
            heroes[i].computeStats(canvas.sounds.levels, i, 1);
        }
    }

    /**
     * 读取地图：大小、NPC、脚本角色表、NPC名字，没有数据的地图为12x16的空地
     */
    private void loadMap(int map)
    {
        currentMap = map;
        byte[] data = canvas.sounds.loadResource("map", map);
        mapWidth = 12;
        mapHeight = 16;
        npcs = new AnimatedSprite[0][];
        npcRefs = new byte[0];
        npcNames = new String[0];
        // Length 1 is loadResource's missing-file marker, which leaves the default 12x16 empty
        // map.
        if(data.length > 1)
        {
            int pos = 0;
            // Layout: width, height, group count, then for each group an NPC count and 9 bytes per
            // NPC, then the length-prefixed role list, then the names.
            mapWidth = data[pos++];
            mapHeight = data[pos++];
            npcs = new AnimatedSprite[data[pos++]][];
            for(int g = 0; g < npcs.length; g++)
            {
                npcs[g] = new AnimatedSprite[data[pos++]];
                for(int i = 0; i < npcs[g].length; i++)
                {
                    AnimatedSprite npc = new AnimatedSprite((byte) 9);
                    System.arraycopy(data, pos, npc.buffer2, 0, 9);
                    pos += 9;
                    npc.setImages(new Image[] {npcImages[npc.buffer2[2]]}, npcSprite[0][0], npcSprite[1], npcSprite[2], null);
                    npc.reset();
                    // Tiles are 20 px, so tile (3, 4) places the NPC at pixel (60, 80).
                    npc.setPosition(npc.buffer2[0] * 20, npc.buffer2[1] * 20);
                    face(npc, npc.buffer2[3]);
                    npcs[g][i] = npc;
                }
            }
            npcRefs = new byte[data[pos++]];
            System.arraycopy(data, pos, npcRefs, 0, npcRefs.length);
            pos += npcRefs.length;
            npcNames = new String[data[pos++]];
            for(int i = 0; i < npcNames.length; i++)
            {
                npcNames[i] = ImageDrawer.readString(data, pos + 1, data[pos]);
                // Each name is a length byte followed by two bytes per character, so a 3-character
                // name advances pos by 7.
                pos += 1 + (data[pos] << 1);
            }
        }
        width = mapWidth * 20;
        height = mapHeight * 20;
        eventRunner.loadEvent();
        // Marks the map as visited after its events are loaded.
        mapEvents[currentMap << 1] = 1;
    }

    /**
     * 把队伍放到下一张地图的指定格子
     */
    private void placeParty()
    {
        for(int i = 0; i < heroes.length; i++)
        {
            heroes[i].setPosition(nextX * 20, nextY * 20);
            heroes[i].moving = false;
            // Clearing path stops followers from walking the previous map's trail; all five heroes
            // start on the same tile.
            heroes[i].path.removeAllElements();
            heroes[i].state = 0;
            face(heroes[i], nextDirection);
        }
        centerCamera();
    }

    /**
     * 播放剧情指定的动作序列，actionTime帧后回到原来的朝向
     */
    private static void animate(AnimatedSprite sprite)
    {
        if(sprite.animating)
        {
            // count is compared as the current sequence. The first tick of an action stores it in
            // nextSequence and switches to action, and when actionTime runs out the stored
            // sequence comes back.
            if(sprite.count != sprite.action)
            {
                sprite.nextSequence = (byte) sprite.count;
                sprite.setSequence(sprite.action);
                sprite.clampState();
            }
            if(--sprite.actionTime <= 0)
            {
                sprite.animating = false;
                sprite.setSequence(sprite.nextSequence);
            }
        }
    }

    private static void face(AnimatedSprite sprite, int direction)
    {
        // A negative code reuses the positive sequence mirrored, so -2 (left) is sequence 2
        // flipped.
        if(direction < 0)
        {
            sprite.setSequence(-direction);
            sprite.setMirror(1);
        }
        else
        {
            sprite.setSequence(direction);
            sprite.setMirror(0);
        }
    }

    public void centerCamera()
    {
        // Tile-based version used when placing the party; the per-frame camera in tick calls the
        // same function in pixels, with tilePx 1.
        cameraX = cameraOffset(heroes[0].posX / 20, mapWidth, 12, 6, 240, 20);
        cameraY = cameraOffset(heroes[0].posY / 20, mapHeight, 16, 8, 320, 20);
    }

    /**
     * 向目标像素移动一步，到达返回true
     */
    private static boolean stepTo(AnimatedSprite sprite, int x, int y, int speed)
    {
        int dx = x - sprite.posX;
        int dy = y - sprite.posY;
        // Moves along x first and touches y only when x already matches, so paths are L-shaped.
        // Each call moves at most speed px on one axis and never overshoots.
        if(dx != 0)
        {
            face(sprite, dx > 0 ? 2 : -2);
            sprite.posX += dx > 0 ? Math.min(speed, dx) : -Math.min(speed, -dx);
        }
        else if(dy != 0)
        {
            face(sprite, dy > 0 ? 0 : 1);
            sprite.posY += dy > 0 ? Math.min(speed, dy) : -Math.min(speed, -dy);
        }
        // moving stays true until both coordinates match; update relies on it to keep walking on
        // later calls.
        sprite.moving = sprite.posX != x || sprite.posY != y;
        return !sprite.moving;
    }

    /**
     * 主角走向目标格子，每帧调用，到达时返回true
     */
    public boolean moveHero(int tx, int ty, int speed)
    {
        int x = heroes[0].posX;
        int y = heroes[0].posY;
        boolean arrived = stepTo(heroes[0], tx * 20, ty * 20, speed > 0 ? speed : heroes[0].moveSpeed);
        // Followers advance only when the leader actually changed position.
        if(x != heroes[0].posX || y != heroes[0].posY)
        {
            follow(x, y);
        }
        return arrived;
    }

    /**
     * NPC走向目标格子，每帧调用，到达时返回true
     */
    public boolean moveNpc(int group, int index, int tx, int ty, int speed)
    {
        AnimatedSprite npc = npcs[group][index];
        boolean arrived = stepTo(npc, tx * 20, ty * 20, speed > 0 ? speed : npc.moveSpeed);
        // Adding 10 rounds to the nearest tile, so npcAt sees the NPC on its new tile once it is
        // past halfway; for example, x 50 gives tile 3.
        npc.buffer2[0] = (byte) ((npc.posX + 10) / 20);
        npc.buffer2[1] = (byte) ((npc.posY + 10) / 20);
        return arrived;
    }

    /**
     * 主角离开(x, y)后，跟随者沿足迹前进
     */
    private void follow(int x, int y)
    {
        Vector path = heroes[0].path;
        // The leader's previous position is pushed to the front unless it repeats the newest
        // entry, and the trail is trimmed to 20 entries, four per hero.
        if(path.size() == 0 || ((int[]) path.elementAt(0))[0] != x || ((int[]) path.elementAt(0))[1] != y)
        {
            path.insertElementAt(new int[] {x, y}, 0);
        }
        while(path.size() > heroes.length * 4)
        {
            path.removeElementAt(path.size() - 1);
        }
        for(int i = 1; i < heroes.length; i++)
        {
            // Follower i heads for entry 4i - 1, that is 3, 7, 11 or 15; with a shorter trail it
            // uses the oldest entry. Speed 20 lets a follower cover a whole tile in one call.
            int[] spot = (int[]) path.elementAt(Math.min(i * 4 - 1, path.size() - 1));
            stepTo(heroes[i], spot[0], spot[1], 20);
        }
    }

    /**
     * 格子上可见的NPC
     */
    private AnimatedSprite npcAt(int tx, int ty)
    {
        for(int g = 0; g < npcs.length; g++)
        {
            for(int i = 0; i < npcs[g].length; i++)
            {
                if(npcs[g][i].buffer2[4] != 1 && npcs[g][i].buffer2[0] == tx && npcs[g][i].buffer2[1] == ty)
                {
                    // Side effect: talkTarget becomes the index within the group, not the group
                    // number.
                    talkTarget = i;
                    return npcs[g][i];
                }
            }
        }
        return null;
    }

    /**
     * 剧情等待条件：本地图第n个脚本已经结束
     */
    public boolean checkTrigger(int n)
    {
        // Example: n = 3 on map 5 tests mask 8 in mapEvents[11].
        return (mapEvents[(currentMap << 1) + 1] & 1 << n) != 0;
    }

    /**
     * 画面震动
     */
    public void playEffect()
    {
        shakeTime = 6;
    }

    /**
     * 存档：地图、位置、朝向、队伍、金钱、物品、商店计数和所有地图的脚本进度
     */
    public void saveGame()
    {
        GameRenderer r = canvas.sounds;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // loadGame skips this leading byte 0, and every field below must be read back by
            // loadGame in the same order.
            out.writeByte(0);
            out.writeByte(currentMap);
            // Position is stored in tiles, so a leader in mid-step is saved at the tile its pixel
            // position truncates to.
            out.writeShort(heroes[0].posX / 20);
            out.writeShort(heroes[0].posY / 20);
            // Uses the sign convention that face reads back, so mirrored sequence 2 is stored as
            // -2.
            out.writeByte(heroes[0].slotIds[2] == 1 ? -heroes[0].count : heroes[0].count);
            out.write(r.levels);
            out.write(r.progress);
            for(int i = 0; i < 10; i++)
            {
                out.writeInt(r.scores[i]);
            }
            out.writeInt(r.balances[0]);
            out.writeInt(r.balances[1]);
            for(int i = 0; i < 5; i++)
            {
                out.writeInt(r.counters[i]);
            }
            for(int k = 0; k < 3; k++)
            {
                out.writeShort(r.itemLists[k].size());
                for(int i = 0; i < r.itemLists[k].size(); i++)
                {
                    int[] item = (int[]) r.itemLists[k].elementAt(i);
                    // Each record carries its own length, so both two-value and four-value items
                    // round-trip.
                    out.writeByte(item.length);
                    for(int j = 0; j < item.length; j++)
                    {
                        out.writeInt(item[j]);
                    }
                }
            }
            for(int i = 0; i < mapEvents.length; i++)
            {
                out.writeInt(mapEvents[i]);
            }
            for(int m = 0; m < 86; m++)
            {
                short[] p = eventRunner.mapPositions[m];
                // -1 marks a map with no stored positions and reads back as null.
                out.writeShort(p == null ? -1 : p.length);
                for(int i = 0; p != null && i < p.length; i++)
                {
                    out.writeShort(p[i]);
                }
            }
            out.write(PartyData.equipSlots);
            for(int i = 0; i < PartyData.roleAttrs.length; i++)
            {
                out.writeShort(PartyData.roleAttrs[i]);
            }
            for(int i = 0; i < PartyData.enchantTable.length; i++)
            {
                out.writeShort(PartyData.enchantTable[i]);
            }
            out.write(PartyData.accessoryTable);
            out.writeInt(r.questId);
            saveData.accessRecord(2, bytes.toByteArray(), 2);
            saveData.accessRecord(0, null, 4);
            // saveResult 0 makes loadScene leave noSave false. An exception anywhere above skips
            // both assignments.
            canvas.menuScreen.saveResult = 0;
            r.noSave = false;
        }
        catch(Exception e)
        {
        }
    }

    /**
     * 读档，把存档的地图和位置放进nextMap等
     */
    private void loadGame()
    {
        GameRenderer r = canvas.sounds;
        try
        {
            // Decodes in saveGame's order. nextMap, nextX, nextY and nextDirection are applied
            // later, when the loading sequence reaches progress 12.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData.accessRecord(2, null, 1)));
            saveData.accessRecord(0, null, 4);
            in.readByte();
            nextMap = in.readByte();
            nextX = in.readShort();
            nextY = in.readShort();
            nextDirection = in.readByte();
            in.readFully(r.levels);
            in.readFully(r.progress);
            for(int i = 0; i < 10; i++)
            {
                r.scores[i] = in.readInt();
            }
            r.balances[0] = in.readInt();
            r.balances[1] = in.readInt();
            for(int i = 0; i < 5; i++)
            {
                r.counters[i] = in.readInt();
            }
            for(int k = 0; k < 3; k++)
            {
                r.itemLists[k].removeAllElements();
                int n = in.readShort();
                for(int i = 0; i < n; i++)
                {
                    // Array sizes come from the stream, so each record keeps the length it was
                    // saved with.
                    int[] item = new int[in.readByte()];
                    for(int j = 0; j < item.length; j++)
                    {
                        item[j] = in.readInt();
                    }
                    r.itemLists[k].addElement(item);
                }
            }
            for(int i = 0; i < mapEvents.length; i++)
            {
                mapEvents[i] = in.readInt();
            }
            for(int m = 0; m < 86; m++)
            {
                int n = in.readShort();
                eventRunner.mapPositions[m] = n < 0 ? null : new short[n];
                for(int i = 0; i < n; i++)
                {
                    eventRunner.mapPositions[m][i] = in.readShort();
                }
            }
            // readFully fills the existing PartyData arrays, so the sizes set by reset must equal
            // the saved sizes.
            in.readFully(PartyData.equipSlots);
            for(int i = 0; i < PartyData.roleAttrs.length; i++)
            {
                PartyData.roleAttrs[i] = in.readShort();
            }
            for(int i = 0; i < PartyData.enchantTable.length; i++)
            {
                PartyData.enchantTable[i] = in.readShort();
            }
            in.readFully(PartyData.accessoryTable);
            r.questId = in.readInt();
        }
        catch(Exception e)
        {
        }
        // Runs even if reading stopped partway, so the party exists before the map loads.
        createHeroes();
    }

    /**
     * 回到标题前清空场景
     */
    public void resetScene()
    {
        // A fresh Context drops any dialog in progress.
        canvas.overlay = new Context(canvas);
        showProgress = false;
        heroHidden = false;
        overlayEnabled = false;
        shakeTime = 0;
        choices = null;
    }

    /**
     * 重新载入标题需要的资源
     */
    public void loadScene()
    {
        canvas.sounds.openMenu();
        canvas.sounds.noSave = canvas.menuScreen.saveResult == -1;
    }

    /**
     * 战斗失败、结局后或剧情60号指令回到标题菜单
     */
    public void toTitle()
    {
        resetScene();
        loadScene();
        canvas.setState(3);
        canvas.sounds.menuIndex = 0;
        canvas.sounds.menuState = 0;
        if(GameCanvas.soundEnabled)
        {
            canvas.music.playTrack(6);
        }
    }

    /**
     * 购买成功后刷新队伍属性并自动存档
     */
    public void redraw()
    {
        canvas.sounds.refreshAll();
        saveGame();
    }

    public void tick()
    {
        switch(canvas.stateId)
        {
            case 14:
            case 15:
            case 19:
                //读取进度条：第1步准备数据，第12步读地图，第24步完成
                showProgress = true;
                progress++;
                // Frame 1 prepares a new game (state 14) or loaded data (state 15); state 19 skips
                // both and only reloads the map at nextMap.
                if(progress == 1)
                {
                    canvas.overlay = new Context(canvas);
                    if(canvas.stateId == 14)
                    {
                        newGame();
                    }
                    else if(canvas.stateId == 15)
                    {
                        loadGame();
                    }
                }
                else if(progress == 12)
                {
                    // render draws nothing of the map until progress reaches 12, so the map is
                    // never shown half-built.
                    loadMap(nextMap);
                    placeParty();
                }
                else if(progress >= 24)
                {
                    showProgress = false;
                    progress = 0;
                    canvas.setState(9);
                    // The music follows the map just loaded.
                    canvas.music.playTrack(GameData.mapMusicIds[currentMap]);
                }
                break;
            case 9:
                if(canvas.overlay.mode != -1)
                {
                    // confirmed is cleared on every tick while an overlay is showing. commit sets
                    // it and closes the box in the same update, so the flag survives into the next
                    // tick.
                    canvas.sounds.confirmed = false;
                }
                //剧情渐变：10帧后完成
                if(canvas.sounds.fadeState == 1 && ++fadeTicks >= 10)
                {
                    fadeTicks = 0;
                    canvas.sounds.fadeState = 0;
                    canvas.sounds.fadeDone = true;
                }
                eventRunner.run();
                animate(heroes[0]);
                for(int g = 0; g < npcs.length; g++)
                {
                    for(int i = 0; i < npcs[g].length; i++)
                    {
                        animate(npcs[g][i]);
                    }
                }
                // The pixel-precise follow camera runs only in regular view and while the leader
                // is free (state 0).
                if(regularView && heroes[0].state == 0)
                {
                    cameraX = cameraOffset(heroes[0].posX, mapWidth * 20, 240, 120, 240, 1);
                    cameraY = cameraOffset(heroes[0].posY, mapHeight * 20, 320, 160, 320, 1);
                }
                if(shakeTime > 0)
                {
                    shakeTime--;
                }
                break;
        }
    }

    public void update()
    {
        if(canvas.stateId != 9)
        {
            return;
        }
        AnimatedSprite hero = heroes[0];
        Context box = canvas.overlay;
        // Dialog keys are handled first and block everything else. Fire or 0 turns the page, or,
        // once the text is finished, commits and closes the box.
        if(box.mode == 4 || box.mode == 3)
        {
            //对话：确定键翻页，全部显示后关闭
            if(GameCanvas.isFireKey(keyInput) || keyInput == Canvas.KEY_NUM0)
            {
                if(box.finished)
                {
                    canvas.sounds.commit();
                    box.mode = -1;
                }
                else
                {
                    box.nextPage();
                }
                keyInput = -100;
            }
            return;
        }
        if(hero.state == 5)
        {
            //剧情选项
            if(GameCanvas.isUpKey(keyInput) && canvas.sounds.selectedIndex > 0)
            {
                canvas.sounds.selectedIndex--;
            }
            else if(GameCanvas.isDownKey(keyInput) && canvas.sounds.selectedIndex < choices.length - 1)
            {
                canvas.sounds.selectedIndex++;
            }
            else if(GameCanvas.isFireKey(keyInput))
            {
                hero.state = 0;
            }
            keyInput = -100;
            return;
        }
        if(hero.state == 7)
        {
            //存档提示：确定保存，返回不保存
            if(GameCanvas.isFireKey(keyInput))
            {
                hero.state = 8;
            }
            else if(GameCanvas.isClearKey(keyInput))
            {
                hero.state = 9;
            }
            keyInput = -100;
            return;
        }
        // State 4, set when a talk starts, lasts only until the next update call.
        if(hero.state == 4)
        {
            hero.state = 0;
        }
        if(hero.state != 0 || box.mode != -1)
        {
            return;
        }
        // A step in progress continues toward targetX and targetY on each call and ignores new
        // keys; arrival rolls for an encounter.
        if(hero.moving)
        {
            if(moveHero(targetX, targetY, 0))
            {
                encounter();
            }
            return;
        }
        int direction = -1;
        if(GameCanvas.isDownKey(keyInput))
        {
            direction = 0;
        }
        else if(GameCanvas.isUpKey(keyInput))
        {
            direction = 1;
        }
        else if(GameCanvas.isRightKey(keyInput))
        {
            direction = 2;
        }
        else if(GameCanvas.isLeftKey(keyInput))
        {
            direction = 3;
        }
        int tx = hero.posX / 20;
        int ty = hero.posY / 20;
        if(direction >= 0)
        {
            face(hero, direction == 3 ? -2 : direction);
            tx += steps[direction][0];
            ty += steps[direction][1];
            // Map edges and visible NPCs block the step, but a blocked move still turns the hero.
            if(tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight && npcAt(tx, ty) == null)
            {
                targetX = tx;
                targetY = ty;
                moveHero(tx, ty, 0);
            }
        }
        else if(keyInput == Canvas.KEY_NUM0 || keyInput == Canvas.KEY_NUM1 || keyInput == Canvas.KEY_NUM3 || keyInput == Canvas.KEY_NUM7 || keyInput == Canvas.KEY_NUM9)
        {
            //游戏菜单：0世界地图 1任务 3道具 7天赋 9锻造
            canvas.sounds.page = menuPages[keyInput - Canvas.KEY_NUM0];
            // KEY_NUM0 is 48, so key 7 indexes menuPages[7] = 5. State 2 holds the hero until the
            // menu's clear key sets it back to 0.
            canvas.sounds.selectedIndex = 0;
            canvas.sounds.subIndex = 0;
            hero.state = 2;
            keyInput = -100;
            canvas.setState(8);
        }
        else if(GameCanvas.isFireKey(keyInput))
        {
            //面对NPC时交谈
            int d = hero.count == 2 ? (hero.slotIds[2] == 1 ? 3 : 2) : hero.count;
            // The step index is rebuilt from the facing: sequence 2 mirrored is left (3),
            // unmirrored is right (2), and otherwise the sequence is used as is.
            if(npcAt(tx + steps[d][0], ty + steps[d][1]) != null)
            {
                hero.state = 4;
            }
            keyInput = -100;
        }
    }

    private int targetX, targetY;
    private int fadeTicks = 0;
    //数字键对应的游戏菜单页
    private static final byte[] menuPages = {2, 3, 0, 4, 0, 0, 0, 5, 0, 6};

    /**
     * 有遇敌表的地图上每走一步有5%的机会遇敌：1到3个敌人，等级在表的范围内
     */
    private void encounter()
    {
        byte[] row = GameData.mapEncounterIds[currentMap];
        // An empty row means the map has no encounters. row[0] and row[1] bound the level, and
        // row[2..4] hold the candidate enemy ids.
        if(row.length == 0 || ImageDrawer.randomInRange(0, 99) >= 5)
        {
            return;
        }
        canvas.sounds.enemies.removeAllElements();
        int count = ImageDrawer.randomInRange(1, 3);
        for(int i = 0; i < count; i++)
        {
            // Each enemy is stored as {id, level, 0, 0, 1, 1, 1}.
            canvas.sounds.enemies.addElement(new int[] {row[ImageDrawer.randomInRange(2, 4)], ImageDrawer.randomInRange(row[0], row[1]), 0, 0, 1, 1, 1});
        }
        // Switches to state 45 and passes the enemy count to the map screen; this path also sets
        // battleType 1 and resets menuState.
        canvas.setState(45);
        canvas.mapScreen.enemyCount = (byte) count;
        canvas.mapScreen.active = true;
        canvas.sounds.battleType = 1;
        canvas.sounds.menuState = 0;
    }

    public void render(Graphics g)
    {
        if(canvas.stateId != 9 && !showProgress)
        {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Until loading reaches frame 12, only the black screen is drawn.
        if(heroes == null || showProgress && progress < 12)
        {
            return;
        }
        // Example: shakeTime 6, 5, 4, 3, 2, 1 gives offsets of +1, -1, -1, +1, +1, -1 px.
        int shake = shakeTime > 0 ? (shakeTime & 2) - 1 : 0;
        g.setColor(0x3c7a3c);
        g.fillRect(cameraX + shake, cameraY, mapWidth * 20, mapHeight * 20);
        for(int gi = 0; gi < npcs.length; gi++)
        {
            for(int i = 0; i < npcs[gi].length; i++)
            {
                if(npcs[gi][i].buffer2[4] != 1)
                {
                    // Sprites are painted at their pixel position shifted by the camera, the shake
                    // and 10 px, half a tile, to the right.
                    npcs[gi][i].paintAt(g, npcs[gi][i].posX + cameraX + shake + 10, npcs[gi][i].posY + cameraY);
                }
            }
        }
        // Drawn back to front, so the leader is painted last and ends up on top.
        for(int i = heroes.length - 1; !heroHidden && i >= 0; i--)
        {
            heroes[i].paintAt(g, heroes[i].posX + cameraX + shake + 10, heroes[i].posY + cameraY);
        }
        //天气：0云和太阳，1云，2雨；剧情打开时下雨
        byte type = GameData.mapWeatherTypes[currentMap];
        if(type == 0 || type == 1)
        {
            clouds.draw(g);
        }
        if(type == 0 && sun.sunImage != null)
        {
            g.drawImage(sun.sunImage, 240, 0, Graphics.TOP | Graphics.RIGHT);
        }
        if(type == 2 || overlayEnabled)
        {
            rain.update();
            rain.render(g);
        }
        if(canvas.sounds.fadeState == 1)
        {
            g.setColor(0);
            // The height grows 32 px per fade tick, covering all 320 px at tick 10.
            g.fillRect(0, 0, 240, fadeTicks * 32);
        }
        if(heroes[0].state == 5 && choices != null)
        {
            // The box is 24 px tall per choice plus 8; the highlighted choice is selectedIndex.
            canvas.sounds.drawPanel(g, 40, 120, 160, choices.length * 24 + 8, 4, 4);
            for(int i = 0; i < choices.length; i++)
            {
                g.setColor(i == canvas.sounds.selectedIndex ? 0xffff00 : 0xffffff);
                g.drawString(choices[i], 120, 126 + i * 24, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if(heroes[0].state == 7)
        {
            canvas.sounds.drawPanel(g, 40, 130, 160, 40, 4, 4);
            g.setColor(0xffffff);
            g.drawString("\u662f\u5426\u4fdd\u5b58\u6e38\u620f\uff1f", 120, 140, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
