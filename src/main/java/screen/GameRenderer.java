/*
 * Holds the state that the screens share through one instance, which the canvas exposes as sounds.
 * This covers the title, UI, dialog-box and portrait sprite sets in static arrays, the menu and
 * shop cursors, and the party's levels, points, gold, item lists and skill levels. Each sprite set
 * is loaded by reading a three-matrix file through loadSprite together with its frame images, and
 * is released by nulling the arrays. The drawing helpers paint tinted panels, page arrows,
 * soft-key labels and colour-coded text lines on a 240x320 layout. refreshAll turns the stored
 * skill levels into per-hero effect values in PartyData and then has each hero recompute its
 * stats.
 */
package screen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Context;
import unnamed.ImageDrawer;

/**
 * 游戏资源与公共状态：加载进度、标题菜单、对话框绘制、队伍数据和商店数据
 */
public final class GameRenderer
{
    /**
     * Null when the object is built with the no-argument constructor, yet toggleSound and
     * refreshAll dereference it.
     */
    private GameCanvas canvas;

    //标题精灵组：图片、部件、帧、序列
    public static Image[] spriteSheets;
    public static short[] spriteOrder;
    public static short[][] spriteLayout;
    public static short[][] spriteSteps;
    //菜单图标
    public static Image[] icons;
    //界面精灵组（商店、提示框）
    public Image[] images;
    public static short[] spriteSheet;
    public static short[][] spriteOffsets;
    //对话框精灵组
    public static Image[] bigImages;
    public static short[] statSizes;
    public static short[][] statFrames;
    public static short[][] bigOffsets;
    //对话头像精灵组
    public static Image[] spriteImages;
    public static short[] spriteSizes;
    public static short[][] spriteFrames;
    public static short[][] frameOffsets;

    public static int renderState = 0;
    /**
     * Colour table indexed by drawLine's color argument and by the digit after each '#'; index 1
     * is the white base that item descriptions are drawn with.
     */
    private static final int[] palette = {0, 0xffffff, 0xff3300, 0x0000ff, 0xff0000, 0x00ff00, 0xffff00, 0x05631b, 0xfef504, 0x2bfbf9};

    //加载进度
    public int progressValue = 0;
    public int progressTotal = 0;
    //标题菜单
    public byte menuIndex = 0;
    public boolean noSave = false;
    public boolean dirty = false;
    /**
     * One row per title sprite group k: prepareMenu starts [1] at spriteSteps[k][1] and sets [0]
     * and [2] to zero.
     */
    public short[][] phaseStates = new short[3][3];
    public short[] animState = new short[3];
    public String statusText;
    //对话框状态
    private int tint;
    /**
     * ended marks the dialog box as closed; resetState and closeDialog set it and setTint clears
     * it. ready turns true once a tint box has been painted. confirmed is raised by commit when a
     * finished dialog is dismissed.
     */
    public boolean ended, ready, sceneDone, exitPending, confirmed;
    public int stateCode = 0;
    public int subState = 0;
    public int holdTicks = 0;
    public byte sceneId = -1;
    public int frameIndex = 0;
    /**
     * A single portrait row of three shorts; setPortrait zeroes its first two entries.
     */
    public short[][] portraitState = new short[1][3];
    public byte portraitSide = 0;
    //商店
    public short page = 0;
    /**
     * Row highlighted in AboutScreen's current list; the scene's choice box and save prompt also
     * use it as their cursor.
     */
    public int selectedIndex = 0;
    /**
     * The hero index (0..4) on the item and talent pages, or the shop index into shopNames on page
     * 11.
     */
    public int subIndex = 0;
    /**
     * AboutScreen sets this to 1 before switching to the store; flush reloads the UI set and
     * clears it.
     */
    public int needsReload = 0;
    public int pendingId = 0;
    /**
     * Screen state id that returnState hands back; AboutScreen sets 8 before it opens the store.
     */
    private int returnId = 9;
    //队伍与物品
    public byte[] levels = new byte[25];
    /**
     * Two counters per hero: [2h] holds skill points and [2h+1] talent points, and
     * AboutScreen.learn spends them one at a time.
     */
    public int[] scores = new int[10];
    public int[] dirtyFlags = new int[10];
    public int[] counters = new int[5];
    /**
     * [0] is the gold shown and spent in the menus; both entries are saved, and a new game zeroes
     * them.
     */
    public int[] balances = new int[2];
    /**
     * [0] holds potions and [1] holds materials, as records whose [1] is a count; [2] holds
     * equipment records, and ring records carry four values.
     */
    public Vector[] itemLists = {new Vector(), new Vector(), new Vector()};
    /**
     * Skill levels, 16 per hero (5 x 16 = 80), addressed through skillAt.
     */
    public byte[] progress = new byte[80];
    //剧情
    public int questId = 0;
    public int endMode = -1;
    public int waitTicks = 0;
    /**
     * Set to 1 while a fade runs; the scene or the ending page counts 10 ticks, sets it back to 0
     * and raises fadeDone.
     */
    public int fadeState = 0;
    public boolean fadeDone = false;
    public int battleType = 0;
    public int menuState = 0;
    public Vector enemies = new Vector();
    public int frameCount = 0;
    /**
     * First visible row of AboutScreen's list, adjusted so that the selected row stays on screen.
     */
    public int cursor = 0;

    public GameRenderer()
    {
    }

    public GameRenderer(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * 读取资源文件 /name/id，文件不存在时返回单字节数组
     */
    public byte[] loadResource(String name, int id)
    {
        // Any failure lands in the catch, including the null stream that getResourceAsStream
        // returns for a missing path. Callers therefore detect absence by a length of 1, as
        // GameScreen.loadMap does.
        try
        {
            InputStream in = getClass().getResourceAsStream("/" + name + "/" + id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while((b = in.read()) != -1)
            {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        }
        catch(Exception e)
        {
            return new byte[1];
        }
    }

    /**
     * 读取一组精灵数据：部件、帧、序列
     */
    public short[][][] loadSprite(int id)
    {
        byte[] data = loadResource("sprite", id);
        // readPos is a shared static cursor. Resetting it makes the three readShortMatrix calls
        // consume parts, frames and sequences in order from the start of this file.
        ImageDrawer.readPos = 0;
        return new short[][][] {ImageDrawer.readShortMatrix(data, 0), ImageDrawer.readShortMatrix(data, 0), ImageDrawer.readShortMatrix(data, 0)};
    }

    /**
     * 加载第一步：对话框精灵组
     */
    public void advance()
    {
        // The dialog box set comes from sprite file 2 with /img/box, then the portrait set from
        // file 3 with /img/face. In each, the first row of the first matrix becomes the size list.
        short[][][] s = loadSprite(2);
        bigImages = ImageDrawer.loadFrames("/img/box", 0);
        statSizes = s[0][0];
        statFrames = s[1];
        bigOffsets = s[2];
        s = loadSprite(3);
        spriteImages = ImageDrawer.loadFrames("/img/face", 0);
        spriteSizes = s[0][0];
        spriteFrames = s[1];
        frameOffsets = s[2];
    }

    /**
     * 加载界面精灵组
     */
    public void openMenu()
    {
        short[][][] s = loadSprite(1);
        images = ImageDrawer.loadFrames("/img/ui", 0);
        spriteSheet = s[0][0];
        spriteOffsets = s[1];
        // Leaves ended true, so any open dialog box is closed whenever the UI set is reloaded.
        resetState();
    }

    public void flush()
    {
        openMenu();
        needsReload = 0;
    }

    /**
     * 重置动画状态并关闭对话框
     */
    public void resetState()
    {
        ended = true;
        animState[0] = 0;
        animState[1] = 0;
        animState[2] = 0;
    }

    /**
     * 加载标题精灵组和菜单图标
     */
    public void prepareMenu()
    {
        short[][][] s = loadSprite(0);
        spriteSheets = ImageDrawer.loadFrames("/img/title", 0);
        spriteOrder = s[0][0];
        spriteLayout = s[1];
        spriteSteps = s[2];
        icons = ImageDrawer.loadFrames("/img/icon", 0);
        // spriteSteps needs at least three rows, each with at least two entries, or this loop
        // throws.
        for(int k = 0; k < 3; k++)
        {
            phaseStates[k][0] = 0;
            phaseStates[k][1] = spriteSteps[k][1];
            phaseStates[k][2] = 0;
        }
    }

    /**
     * 菜单选项：2为声音开关
     */
    public void toggleSound(int option)
    {
        // Each call flips the shared flag, then starts track 6 or stops the player to match the
        // new value.
        GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
        if(GameCanvas.soundEnabled)
        {
            canvas.music.playTrack(6);
        }
        else
        {
            canvas.music.stopPlayer();
        }
    }

    public void startHelp()
    {
        openMenu();
    }

    public void endHelp()
    {
        // Dropping these references lets the UI images be collected. openMenu must run again
        // before anything draws from images or spriteSheet.
        images = null;
        spriteSheet = null;
        spriteOffsets = null;
    }

    /**
     * 翻页箭头
     */
    public void drawIndicator(Graphics g, int x, int y, int w, boolean left, boolean right)
    {
        g.setColor(0);
        if(left)
        {
            // The left arrow has its tip at (x, y+5) and its base 6 px to the right, spanning
            // y..y+10; the right arrow mirrors it at x+w.
            g.fillTriangle(x, y + 5, x + 6, y, x + 6, y + 10);
        }
        if(right)
        {
            g.fillTriangle(x + w, y + 5, x + w - 6, y, x + w - 6, y + 10);
        }
    }

    /**
     * 软键提示
     */
    public void drawSoftKeys(Graphics g, boolean left, boolean right)
    {
        g.setColor(0);
        if(left)
        {
            // The labels sit in the bottom corners of the 240x320 screen, left-anchored at x 2 and
            // right-anchored at x 238.
            g.drawString("\u786e\u5b9a", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        }
        if(right)
        {
            g.drawString("\u8fd4\u56de", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * 新对话框的底色，对话框从此开始显示
     */
    public void setTint(int argb)
    {
        // The alpha byte of argb takes effect because drawTintBox passes processAlpha as true.
        tint = argb;
        ended = false;
    }

    /**
     * 对话结束，脚本可以继续
     */
    public void commit()
    {
        confirmed = true;
        holdTicks = 0;
    }

    public void closeDialog()
    {
        confirmed = false;
        ended = true;
    }

    /**
     * 提示框：0、1为弹出框，2为statusText文字框
     */
    public void drawPromptBox(Graphics g, int x, int y, int kind, int a, int b)
    {
        // The panel is always 220x60 and starts 10 px right of x, while the status text is centred
        // at screen x 120, 20 px below y.
        drawPanel(g, x + 10, y, 220, 60, 4, 4);
        if(kind == 2 && statusText != null)
        {
            g.setColor(0xffffff);
            g.drawString(statusText, 120, y + 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 半透明文字底框
     */
    public void drawTintBox(Graphics g, int x, int y, int w, int h)
    {
        // Zero or negative sizes return before allocating, so ready keeps its previous value.
        if(w <= 0 || h <= 0)
        {
            return;
        }
        // A new w*h buffer is filled on every call; for example, a 232x22 title bar costs 5104
        // ints per frame.
        int[] rgb = new int[w * h];
        for(int i = 0; i < rgb.length; i++)
        {
            rgb[i] = tint;
        }
        g.drawRGB(rgb, 0, w, x, y, w, h, true);
        //底框画出后文字才开始显示
        ready = true;
    }

    public void drawPanel(Graphics g, int x, int y, int w, int h, int arcW, int arcH)
    {
        drawTintBox(g, x, y, w, h);
        g.setColor(0xffffff);
        // The outline is drawn at w-1 by h-1 so that it lies on the last pixel row and column of
        // the tinted area.
        g.drawRoundRect(x, y, w - 1, h - 1, arcW, arcH);
    }

    public void setReturnScreen(int state)
    {
        returnId = state;
    }

    public int returnState()
    {
        return returnId;
    }

    /**
     * 设置对话头像行
     */
    public void setPortrait(byte id)
    {
        // frameIndex selects the portrait row, and only the first two state entries are cleared.
        frameIndex = id;
        portraitState[0][0] = 0;
        portraitState[0][1] = 0;
    }

    /**
     * 打开选项，场景界面负责绘制和按键
     */
    public void showChoices()
    {
        selectedIndex = 0;
    }

    /**
     * 打开存档提示，场景界面负责按键
     */
    public void showSavePrompt()
    {
        selectedIndex = 0;
    }

    /**
     * 存档前的准备：存档内容由场景的saveGame直接读取，这里没有要另外保存的
     */
    public void storeProgress()
    {
    }

    /**
     * 重新计算一个角色的属性
     */
    public void refreshCell(int row, int col)
    {
        // Row r owns flags 2r and 2r+1; for example, row 3 clears entries 6 and 7.
        dirtyFlags[row << 1] = 0;
        dirtyFlags[(row << 1) + 1] = 0;
    }

    /**
     * 角色h的技能id（武器类型k）的等级在progress里的位置
     */
    public static int skillAt(int h, int k, int id)
    {
        // Each hero owns 16 level slots starting at h*16. skillLevelSlots[k] maps the offset of id
        // from weapon type k's first skill id to one of those slots. Example: h = 2 gives base 32,
        // and an id equal to the range start uses skillLevelSlots[k][0]. id must lie within type
        // k's range.
        return (h << 4) + GameData.skillLevelSlots[k][id - GameData.skillIdRanges[k << 1]];
    }

    /**
     * 重新计算队伍所有角色的属性：角色武器类型的技能效果值取技能等级（progress，每人16格）在伤害表里的值
     */
    public void refreshAll()
    {
        // Does nothing until the scene and its heroes exist.
        if(canvas.gameScreen != null && canvas.gameScreen.heroes != null)
        {
            for(int i = 0; i < canvas.gameScreen.heroes.length; i++)
            {
                // rank picks the hero's block in progress, roleAttrs and levels, and col picks its
                // weapon type. For each id in the type's inclusive skill range, the stored level
                // indexes that id's damage row. Only after every value is written are the hero's
                // stats recomputed.
                int h = canvas.gameScreen.heroes[i].rank;
                int k = canvas.gameScreen.heroes[i].col;
                for(int id = GameData.skillIdRanges[k << 1]; id <= GameData.skillIdRanges[(k << 1) + 1]; id++)
                {
                    PartyData.roleAttrs[h * 82 + id] = GameData.skillDamageTable[id][progress[skillAt(h, k, id)]];
                }
                canvas.gameScreen.heroes[i].computeStats(levels, h, 0);
            }
        }
    }

    public void clearAll()
    {
        endHelp();
    }

    /**
     * 离开商店后重新读取对话框和头像精灵组
     */
    public void reloadAssets()
    {
        advance();
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int style, int unused)
    {
        g.drawString(text, x, y, anchor);
    }

    /**
     * 绘制一行文字，"#d"切换颜色
     */
    public static void drawLine(Graphics g, String line, int x, int y, int color, int unused1, int unused2)
    {
        // The line is split at each '#' that has a character after it. The text before the '#' is
        // drawn and x advances by its width, then that next character selects the palette entry;
        // anything but 0..9 falls back to color. Example: "ab#2cd" draws "ab" in palette[color]
        // and "cd" in palette[2]. A trailing '#' is drawn as plain text.
        Font font = g.getFont();
        g.setColor(palette[color]);
        int start = 0;
        for(int i = 0; i <= line.length(); i++)
        {
            if(i == line.length() || (line.charAt(i) == '#' && i + 1 < line.length()))
            {
                String part = line.substring(start, i);
                g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.stringWidth(part);
                if(i < line.length())
                {
                    int c = line.charAt(i + 1) - '0';
                    g.setColor(palette[c >= 0 && c < 10 ? c : color]);
                    start = i + 2;
                    i++;
                }
            }
        }
    }
}
